/*
 * Ties the LeaManager singleton to a service lifecycle, but only on JVMs whose sun.arch.data.model
 * is not "64". create fetches the manager, start configures and starts it, and stop shuts it down;
 * destroy and the listener callbacks do nothing.
 */
package com.adventnet.fa.lea;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataObject;

import java.util.Properties;
import java.util.logging.Logger;

public class LeaService implements LeaServiceMBean, MessageListener {

    private static final Logger LOGGER = Logger.getLogger(LeaService.class.getName());
    LeaManager lm = null;
    /**
     * Set once in the constructor; when false, create, start and stop do nothing.
     */
    boolean is32Bit = true;

    public LeaService() {
        this.is32Bit = !System.getProperty("sun.arch.data.model").equals("64");
    }
    
    public void create(DataObject serviceDO) {
        // lm is assigned only here, so create must run before start or stop.
        if (this.is32Bit) this.lm = LeaManager.getInstance();
    }

    public void start() {
        if (this.is32Bit) {
            Properties props = new Properties();
            try {
                // Both calls get the same empty Properties, so no settings come from this class.
                lm.setConfig(props);
                lm.start(props);
            }
            catch ( UnsatisfiedLinkError e ) { 
                e.printStackTrace();
            }
            catch ( Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public void stop() {
       if (this.is32Bit) {
            Properties props = new Properties();
            try {
               lm.shutdown ( props );
            }
            catch ( UnsatisfiedLinkError e) { 
                e.printStackTrace();
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public void destroy () {
    }

    public void onMessage(Object arg0) {
    }

    public void setListenCISNotification(String listenCISNotification) {
    }
}
