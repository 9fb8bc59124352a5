/*
 * Reads the server domain and a target-server name from a properties file bundled with the package
 * and builds service URLs from them. getResourceConfiguration() creates one shared instance on its
 * first call and loads the file right away, so later getters read fields that are already loaded.
 * The target server decides the scheme: production or test give https, and any other value gives
 * http. The URL getters append fixed paths, two of them taken from Constants, to that scheme and
 * domain.
 */
package com.lanvetix.landabex.config;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceConfiguration {
    /**
     * Property keys are matched exactly as spelled, so the file must use these same strings.
     */
    private final static String resourceTargetServerKey ="traget_sever";
    private final static String resourceDomainKey = "domain_name";
    private final static String domainProduction = "service.example";
    /**
     * Resolved through the class loader as a resource path inside the package, not through the
     * asset manager.
     */
    private final static String resouceConfigurationFile = "assets/config.properties";
    private final static String productionServer = "production";
    private final static String testServer = "test";
    private final static String unsecureProtocal = "http://";
    private static String secureProtocal = "https://";
    private static ResourceConfiguration instant = null;


    private Context mContext;

    private String domainName = "";
    private String pointToServer = "";

    /**
     * The first call builds and loads the instance; later calls return it and ignore their
     * argument.
     */
    public static ResourceConfiguration getResourceConfiguration(Context applicationContext)
    {
        if (instant == null)
        {
            instant = new ResourceConfiguration(applicationContext);
            instant.initialLoadConfiguration();
        }
        return instant;
    }

    public ResourceConfiguration(Context applicationContext){
        this.mContext = applicationContext;
    }
    public void initialLoadConfiguration(){
        InputStream configurationInputStream = null;
        try {
            final Properties resourceConfiguration = new Properties();
            configurationInputStream = mContext.getClassLoader().getResourceAsStream(resouceConfigurationFile);
            resourceConfiguration.load(configurationInputStream);
            // A missing key falls back to the defaults, so a file without either key yields the
            // production domain on the production server.
            if(resourceConfiguration.containsKey(resourceDomainKey)) {
                domainName = resourceConfiguration.getProperty(resourceDomainKey);
            }
            else{
                domainName = domainProduction;
            }
            // A missing target-server key means production, so the default scheme is https.
            if (resourceConfiguration.containsKey(resourceTargetServerKey)){
                pointToServer = resourceConfiguration.getProperty(resourceTargetServerKey);
            }
            else{
                pointToServer = productionServer;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (configurationInputStream != null) {
                try {
                    configurationInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //Get current domain name in configure file
    public String getDomainName(){
        return domainName;
    }

    public String getDomainWithProtocal(){
        String domainAndProcol ="";
        //Default always unsecured protocal
        if(pointToServer!=null) {
            if(pointToServer.equalsIgnoreCase(productionServer)||pointToServer.equalsIgnoreCase(testServer)){
                //Secured protocal
                domainAndProcol = secureProtocal +domainName;

            }
            else {
                domainAndProcol = unsecureProtocal +domainName;
            }
        }
        else{
            domainAndProcol = unsecureProtocal +domainName;
        }
        return domainAndProcol;
    }

    /**
     * Always http, whatever the target server is.
     */
    public String getDomainUrlUnsecure()
    {
       return unsecureProtocal + domainName;
    }
    public String getApiUrlSecure()
    {
        return getDomainWithProtocal() + "/Api";
    }
    public String getApiUrlUnsecure()
    {
        return getDomainWithProtocal() + "/Api";
    }
    public String getNOTIFICATION_HISTORY_URL_STRING()
    {
        return getDomainWithProtocal()+ Constants.NOTIFICATION_HISTORY_RELATIVE_URL_STRING;
    }
    /**
     * Ends with "notificationId=", so callers append the id directly.
     */
    public String getNOTIFICATION_DETAIL_URL_STRING()
    {
        return getDomainWithProtocal()+ Constants.NOTIFICATION_DETAIL_RELATIVE_URL_STRING;
    }
    public String getBRANCH_SELECTION_URL_STRING()
    {
        return getDomainWithProtocal()+"/Branch/BranchSelection";
    }
}
