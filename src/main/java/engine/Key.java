/*
 * Java handle for a configuration object that lives on the native side and is known here only by
 * refnum. Every field read or write goes through a native getter or setter. toString, equals and
 * hashCode call all thirteen getters on each call, so their results follow the native values at
 * that moment. Loading this class first forces Engine's static initializer to run.
 */
package engine;

import go.Seq;

import java.util.Arrays;

public final class Key implements Seq.Proxy {
  /**
   * Identifier of the native object; both constructors pass it to Seq.trackGoRef together with
   * this wrapper.
   */
  private final int refnum;
  
  /**
   * Builds the text from the current getter values in a fixed field order, and a null string field
   * prints as null, e.g. Key{MTU:1500,Mark:0,...,TUNPostUp:null,}.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Key").append("{");
    builder.append("MTU:").append(this.getMTU()).append(",");
    builder.append("Mark:").append(this.getMark()).append(",");
    builder.append("Proxy:").append(this.getProxy()).append(",");
    builder.append("RestAPI:").append(this.getRestAPI()).append(",");
    builder.append("Device:").append(this.getDevice()).append(",");
    builder.append("LogLevel:").append(this.getLogLevel()).append(",");
    builder.append("Interface:").append(this.getInterface()).append(",");
    builder.append("TCPModerateReceiveBuffer:").append(this.getTCPModerateReceiveBuffer()).append(",");
    builder.append("TCPSendBufferSize:").append(this.getTCPSendBufferSize()).append(",");
    builder.append("TCPReceiveBufferSize:").append(this.getTCPReceiveBufferSize()).append(",");
    builder.append("MulticastGroups:").append(this.getMulticastGroups()).append(",");
    builder.append("TUNPreUp:").append(this.getTUNPreUp()).append(",");
    builder.append("TUNPostUp:").append(this.getTUNPostUp());
    // The extra comma appended here makes the output end in ",}" rather than "}".
    return builder.append(",").append("}").toString();
  }
  
  static {
    // Engine.touch itself is empty, but naming Engine runs its static block (Seq.touch, then
    // _init) before any native Key method can be called.
    Engine.touch();
  }
  
  public Key() {
    // __New allocates a fresh native object, and its id is then passed to Seq.trackGoRef with this
    // wrapper.
    this.refnum = __New();
    Seq.trackGoRef(this.refnum, this);
  }
  
  /**
   * Wraps a native object that already exists under the given refnum instead of allocating a new
   * one.
   */
  public Key(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  /**
   * Compares field values only, never refnum, so two separate native objects with identical
   * settings are equal; a null or non-Key argument gives false.
   */
  public boolean equals(Object obj) {
    boolean result;
    if (obj != null && obj instanceof Key) {
      Key other = (Key)obj;
      // MTU, Mark and the moderate-receive-buffer flag are compared with !=, while the string
      // fields use the null-safe check below.
      if (this.getMTU() != other.getMTU())
        return false; 
      if (this.getMark() != other.getMark())
        return false; 
      String proxy = this.getProxy();
      String proxyOther = other.getProxy();
      // Both null counts as a match and exactly one null as a mismatch; otherwise String.equals
      // decides. The same pattern repeats for every string field.
      if (proxy == null) {
        if (proxyOther != null)
          return false; 
      } else if (!proxy.equals(proxyOther)) {
        return false;
      } 
      String restAPI = this.getRestAPI();
      String restAPIOther = other.getRestAPI();
      if (restAPI == null) {
        if (restAPIOther != null)
          return false; 
      } else if (!restAPI.equals(restAPIOther)) {
        return false;
      } 
      String device = this.getDevice();
      String deviceOther = other.getDevice();
      if (device == null) {
        if (deviceOther != null)
          return false; 
      } else if (!device.equals(deviceOther)) {
        return false;
      } 
      String logLevel = this.getLogLevel();
      String logLevelOther = other.getLogLevel();
      if (logLevel == null) {
        if (logLevelOther != null)
          return false; 
      } else if (!logLevel.equals(logLevelOther)) {
        return false;
      } 
      String iface = this.getInterface();
      String ifaceOther = other.getInterface();
      if (iface == null) {
        if (ifaceOther != null)
          return false; 
      } else if (!iface.equals(ifaceOther)) {
        return false;
      } 
      if (this.getTCPModerateReceiveBuffer() != other.getTCPModerateReceiveBuffer())
        return false; 
      String buffersize = this.getTCPSendBufferSize();
      String buffersizeOther = other.getTCPSendBufferSize();
      if (buffersize == null) {
        if (buffersizeOther != null)
          return false; 
      } else if (!buffersize.equals(buffersizeOther)) {
        return false;
      } 
      String tcp = this.getTCPReceiveBufferSize();
      String tcpOther = other.getTCPReceiveBufferSize();
      if (tcp == null) {
        if (tcpOther != null)
          return false; 
      } else if (!tcp.equals(tcpOther)) {
        return false;
      } 
      String group = this.getMulticastGroups();
      String groupOther = other.getMulticastGroups();
      if (group == null) {
        if (groupOther != null)
          return false; 
      } else if (!group.equals(groupOther)) {
        return false;
      } 
      String preUp = this.getTUNPreUp();
      String preUpOther = other.getTUNPreUp();
      if (preUp == null) {
        if (preUpOther != null)
          return false; 
      } else if (!preUp.equals(preUpOther)) {
        return false;
      } 
      String postUp = this.getTUNPostUp();
      String postUpOther = other.getTUNPostUp();
      if (postUp == null) {
        if (postUpOther != null)
          return false; 
      } else if (!postUp.equals(postUpOther)) {
        return false;
      } 
      // Reached only when all thirteen fields agree.
      result = true;
    } else {
      result = false;
    } 
    return result;
  }
  
  public final native String getDevice();
  
  public final native String getInterface();
  
  public final native String getLogLevel();
  
  public final native long getMTU();
  
  public final native long getMark();
  
  public final native String getMulticastGroups();
  
  public final native String getProxy();
  
  public final native String getRestAPI();
  
  public final native boolean getTCPModerateReceiveBuffer();
  
  public final native String getTCPReceiveBufferSize();
  
  public final native String getTCPSendBufferSize();
  
  public final native String getTUNPostUp();
  
  public final native String getTUNPreUp();
  
  public int hashCode() {
    // Hashes the same thirteen values in the same order as equals, so equal keys hash alike; longs
    // and the boolean are boxed, and a null string contributes 0. Changing a field through a
    // setter after storing the key in a hash-based collection changes its hash.
    return Arrays.hashCode(new Object[] { this.getMTU(), this.getMark(), this.getProxy(), this.getRestAPI(), this.getDevice(), this.getLogLevel(), this.getInterface(), this.getTCPModerateReceiveBuffer(), this.getTCPSendBufferSize(), this.getTCPReceiveBufferSize(), this.getMulticastGroups(), this.getTUNPreUp(), this.getTUNPostUp() });
  }
  
  /**
   * Calls Seq.incGoRef with this refnum and this wrapper, then returns that same refnum.
   */
  public final int incRefnum() {
    Seq.incGoRef(this.refnum, this);
    return this.refnum;
  }
  
  public final native void setDevice(String device);
  
  public final native void setInterface(String iface);
  
  public final native void setLogLevel(String logLevel);
  
  public final native void setMTU(long mtu);
  
  public final native void setMark(long mark);
  
  public final native void setMulticastGroups(String multicastGroups);
  
  public final native void setProxy(String proxy);
  
  public final native void setRestAPI(String restAPI);
  
  public final native void setTCPModerateReceiveBuffer(boolean moderateReceiveBuffer);
  
  /**
   * Both TCP buffer sizes are passed as strings, unlike MTU and Mark, which are longs.
   */
  public final native void setTCPReceiveBufferSize(String receiveBufferSize);
  
  public final native void setTCPSendBufferSize(String sendBufferSize);
  
  public final native void setTUNPostUp(String postUp);
  
  public final native void setTUNPreUp(String preUp);
  
  /*
  La clase `Key` es la configuración que se entrega al motor con `Engine.insert()`: 
  MTU, Mark, Proxy, RestAPI, Device, LogLevel, Interface, TCPModerateReceiveBuffer, 
  TCPSendBufferSize, TCPReceiveBufferSize, MulticastGroups, TUNPreUp y TUNPostUp.
  
  Representa una instancia nativa identificada por `refnum`, registrada con `Seq.trackGoRef`. 
  Los getters y setters son nativos; `toString()`, `equals()` y `hashCode()` se basan en ellos.
  */
}
