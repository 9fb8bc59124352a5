/*
 * Tab item whose PDF path is returned with a leading slash, e.g. "docs" becomes "/docs".
 */
package com.lanvetix.landabex.model;

public class PDFReaderTabMenuItem extends AbstractTabMenuItem {
    public String pdfGetMethodPath;

    public String getPDFGetMethodPath() {
        return "/" + pdfGetMethodPath;
    }

}
