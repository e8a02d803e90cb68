// Stand-in for the Check Point OPSEC LEA log fetcher (a native 32-bit client that can't be had here):
// it keeps the properties it is given and logs that it was configured, started and stopped. It fetches no logs.
package com.adventnet.fa.lea;

import java.util.Properties;
import java.util.logging.Logger;

public class LeaManager {

    private static final Logger LOGGER = Logger.getLogger(LeaManager.class.getName());
    private static final LeaManager INSTANCE = new LeaManager();
    private Properties props = new Properties();

    public static LeaManager getInstance() {
        return INSTANCE;
    }

    public void setConfig(final Properties props) {
        this.props = props;
        LOGGER.info("LEA stand-in configured: " + props);
    }

    public void start(final Properties props) {
        this.props = props;
        LOGGER.info("LEA stand-in started (it fetches no logs)");
    }

    public void shutdown(final Properties props) {
        this.props = props;
        LOGGER.info("LEA stand-in stopped");
    }
}
