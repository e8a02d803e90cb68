/*
 * Holds shared integer codes for log formats and for three waiting and report-generation states
 * that share the format numbering. Also holds boxed keys for log categories and one process-wide
 * perlVM flag, read and written through static accessors.
 */
package com.adventnet.fa.server;

public class PureFirewallConstants {

    /**
     * Static, so one value is shared by all callers in the JVM; it stays false until setPerlVM
     * changes it.
     */
    private static boolean perlVM = false;
    // Log format Constants
    public static final int WELF_FORMAT = 1;
    public static final int LEA_FORMAT = 2;
    public static final int CISCOPIX_FORMAT = 3;
    public static final int RADIUS_FORMAT = 4;
    public static final int RADIUSSYSLOG_FORMAT = 5;

    public static final int SQUID_FORMAT = 6;
    /**
     * These are status codes, not formats, yet they take 7 to 9 from the same sequence, so a new
     * format code must not reuse them.
     */
    public static final int WAITING = 7;
    public static final int REPORT_GENERATION_STARTED = 8;
    public static final int REPORT_GENERATION_COMPLETED = 9;

    /**
     * Format codes are neither contiguous nor in order: 19 to 21 go unused, and BARRACUDA (36) is
     * declared between 23 and 24.
     */
    public static final int FREE_BSD_FORMAT = 10;

    //Netscreen Native Log 
    public static final int NETSCREEN_NATIVE_FORMAT = 11;
    //ISA Native Log 
    public static final int ISA_FIREWALL_FORMAT = 12;
    //ISA Firewall Squid log 
    public static final int ISA_SQUID_FORMAT = 13;
    
    //LEADSEC Native Log 
    public static final int LEADSEC_NATIVE_FORMAT = 14;
    
    //WG Native Log
    public static final int WATCHGUARD_NATIVE_FORMAT = 15;
    
    //Snort Firewall
    public static final int SNORT_FIREWALL_FORMAT = 16;
    
    //CISCO VPN_CONCENTRATOR NATIVE LOG
    public static final int CISCO_VPN_CONCENTRATOR_FORMAT = 17;
    
    //3COM FIREWALL
     public static final int THREECOM_FORMAT = 18;
     
    //DLINK FIREWALL   
    public static final int DLINK_FIREWALL_FORMAT = 22;
    
    //JUNIPER SSL VPN   
    public static final int JUNIPER_SSL_VPN_FORMAT = 23;
    
    //BARRACUDA
    public static final int BARRACUDA = 36;
    
    //ANCHIVA FIREWALL
    public static final int ANCHIVA_FIREWALL_FORMAT = 24;
    
    //DHCP Log
    public static final int DHCP_LOG_FORMAT = 25;
    
    // Palo Alto NGFW
    public static final int PALOALTO = 34;
    //Opzoon
    public static final int OPZOON = 35;
    
     //Stonesoft NGFW
    public static final int STONESOFT = 38;
    //HUAWEI
    public static final int HUAWEI=42;
    //pFSense
    public static final int PFSENSE = 44;
    //FireSIGHT
    public static final int FIRESIGHT = 45;
    //Websense
    public static final int WEBSENSE = 47;
    //MIKROTIK
    public static final int MIKROTIK_FIREWALL_FORMAT = 62;
    //F5
    public static final int F5_LOG_FORMAT = 63;
    //Cisco Meraki
    public static final int CISCO_MERAKI_FORMAT = 64;
    //Kerio
    public static final int KERIO_LOG_FORMAT = 67;
    //Symantec-FireWall
    public static final int SYMANTEC_LOG_FORMAT = 69;

    /**
     * Category keys skip 2 and 9, so they are not a dense range. Each is built with new Integer,
     * so it is a distinct object from an autoboxed value of the same number. Comparisons therefore
     * need equals or unboxing, not ==.
     */
    public static final Integer TRAFFIC_LOG = new Integer(0);

    public static final Integer ADMIN_LOG = new Integer(1);

    public static final Integer ATTACK_LOG = new Integer(3);

    public static final Integer VIRUS_LOG = new Integer(4);

    public static final Integer FIREWALL_DENIED_LOG = new Integer(5);

    public static final Integer CONTENT_FILTERING_DENY = new Integer(6);

    public static final Integer SPAM_LOG = new Integer(7);

    public static final Integer HIGH_SEVERITY_LOG = new Integer(8);

    public static final Integer FAILED_VPN_LOG = new Integer(10);

    public static final Integer DHCP_LOG = new Integer(11);

    /**
     * Replaces the single static flag for every caller, not per instance or per thread.
     */
    public static void setPerlVM(boolean val){
        perlVM = val;
    }
    
    public static boolean getPerlVM(){
        // Returns whatever setPerlVM stored last, or false if it was never called.
        return perlVM;
    }
}
