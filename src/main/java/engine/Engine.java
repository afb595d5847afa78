package engine;

import go.Seq;

public abstract class Engine {

  static {
    // Seq is touched before _init. Any static call on Engine runs this block first, so every
    // native method sees both steps done.
    Seq.touch();
    _init();
  }
  
  /**
   * Nothing creates an instance of this class. Only its static members are used.
   */
  private Engine() {
  }
  
  private static native void _init();
  
  public static native void addDirectRule(Rule rule);
  
  public static native void clearSocketProtector();
  
  public static native void emptyDirectRule();
  
  public static native String getAdData();
  
  public static native long getDownload();
  
  public static native int getStartState();
  
  public static native String getUpdateUrl(String query);
  
  public static native long getUpload();
  
  public static native String getVersion();
  
  public static native String initialize(String config, String options);
  
  public static native void insert(Key key);
  
  public static native boolean isStarted();
  
  public static native String lineTestFunction(String line);
  
  public static native void setSocketProtector(SocketProtector protector);
  
  public static native void start();
  
  public static native void stop();
  
  /**
   * This method is empty on purpose. Calling it only forces the static block above to run, and
   * Key, Rule and Verify rely on that.
   */
  public static void touch() {
  }
  
  public static native void traffic();
  
  public static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
    private final int refnum;
    
    public proxySocketProtector(int refnum) {
      this.refnum = refnum;
      // Registers this wrapper with Seq under refnum. The wrapper is not created by the Java side.
      Seq.trackGoRef(refnum, this);
    }
    
    @Override
    public final int incRefnum() {
      // Each call adds one reference for refnum before returning it.
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
    }
    
    @Override
    public native boolean protect(long fd);
  }
  
  /*
  
  La clase `Engine` expone el motor nativo a Java: métodos nativos para inicializar, 
  iniciar, detener y consultar el estado del motor, obtener estadísticas de tráfico, 
  gestionar las reglas directas, insertar una `Key` e instalar un `SocketProtector`.

  `proxySocketProtector` es el `SocketProtector` que representa en Java una instancia 
  nativa identificada por `refnum`; se registra con `Seq.trackGoRef` y su método 
  `protect(long fd)` es nativo.
  */
}
