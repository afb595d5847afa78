// Stand-in for the native side of engine.Key: its thirteen fields, kept in Java.
package shadows;

import engine.Key;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Key.class)
public class ShadowKey {
    private static final AtomicInteger refnums = new AtomicInteger();
    private String device;
    private String iface;
    private String logLevel;
    private long mtu;
    private long mark;
    private String multicastGroups;
    private String proxy;
    private String restAPI;
    private boolean moderateReceiveBuffer;
    private String receiveBufferSize;
    private String sendBufferSize;
    private String postUp;
    private String preUp;

    static int nextRefnum() {
        return refnums.incrementAndGet();
    }

    /**
     * Gives out the next Java-side counter value and creates no Go-side object, unlike gomobile's
     * generated __New, which allocates the native object and returns its reference number.
     */
    @Implementation
    protected static int __New() {
        return nextRefnum();
    }

    @Implementation
    protected String getDevice() {
        return device;
    }

    @Implementation
    protected void setDevice(String value) {
        device = value;
    }

    @Implementation
    protected String getInterface() {
        return iface;
    }

    @Implementation
    protected void setInterface(String value) {
        iface = value;
    }

    @Implementation
    protected String getLogLevel() {
        return logLevel;
    }

    @Implementation
    protected void setLogLevel(String value) {
        logLevel = value;
    }

    @Implementation
    protected long getMTU() {
        return mtu;
    }

    @Implementation
    protected void setMTU(long value) {
        mtu = value;
    }

    @Implementation
    protected long getMark() {
        return mark;
    }

    @Implementation
    protected void setMark(long value) {
        mark = value;
    }

    @Implementation
    protected String getMulticastGroups() {
        return multicastGroups;
    }

    @Implementation
    protected void setMulticastGroups(String value) {
        multicastGroups = value;
    }

    @Implementation
    protected String getProxy() {
        return proxy;
    }

    @Implementation
    protected void setProxy(String value) {
        proxy = value;
    }

    @Implementation
    protected String getRestAPI() {
        return restAPI;
    }

    @Implementation
    protected void setRestAPI(String value) {
        restAPI = value;
    }

    @Implementation
    protected boolean getTCPModerateReceiveBuffer() {
        return moderateReceiveBuffer;
    }

    @Implementation
    protected void setTCPModerateReceiveBuffer(boolean value) {
        moderateReceiveBuffer = value;
    }

    @Implementation
    protected String getTCPReceiveBufferSize() {
        return receiveBufferSize;
    }

    @Implementation
    protected void setTCPReceiveBufferSize(String value) {
        receiveBufferSize = value;
    }

    @Implementation
    protected String getTCPSendBufferSize() {
        return sendBufferSize;
    }

    @Implementation
    protected void setTCPSendBufferSize(String value) {
        sendBufferSize = value;
    }

    @Implementation
    protected String getTUNPostUp() {
        return postUp;
    }

    @Implementation
    protected void setTUNPostUp(String value) {
        postUp = value;
    }

    @Implementation
    protected String getTUNPreUp() {
        return preUp;
    }

    @Implementation
    protected void setTUNPreUp(String value) {
        preUp = value;
    }
}
