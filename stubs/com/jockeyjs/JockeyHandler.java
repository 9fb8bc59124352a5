// Stand-in for the Jockey web-page bridge: a handler of one event sent by the page.
package com.jockeyjs;

import java.util.Map;

public interface JockeyHandler {
    void doPerform(Map<Object, Object> payload);
}
