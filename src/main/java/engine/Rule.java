package engine;

import go.Seq;

import java.util.Arrays;

/**
 * Equality and hashing use the rule text and the port, read natively on each call, never refnum.
 */
public final class Rule implements Seq.Proxy {
  private final int refnum;
  
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Rule").append("{");
    builder.append("Rule:").append(this.getRule()).append(",");
    builder.append("Port:").append(this.getPort()).append(",");
    builder.append("}");
    return builder.toString();
  }
  
  static {
    // Forces Engine's static initialisation to run before any native method of Rule.
    Engine.touch();
  }
  
  public Rule() {
    this.refnum = __New();
    Seq.trackGoRef(this.refnum, this);
  }
  
  /**
   * Wraps the existing native instance named by refnum. It does not allocate a new one.
   */
  public Rule(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  public boolean equals(Object obj) {
    boolean result;
    if (obj != null && obj instanceof Rule) {
      Rule other = (Rule)obj;
      String rule = this.getRule();
      String ruleOther = other.getRule();
      // A null rule equals only another null rule. The port is then compared as a long.
      if (rule == null) {
        if (ruleOther != null)
          return false; 
      } else if (!rule.equals(ruleOther)) {
        return false;
      } 
      if (this.getPort() != other.getPort())
        return false; 
      result = true;
    } else {
      result = false;
    } 
    return result;
  }
  
  public final native long getPort();
  
  public final native String getRule();
  
  /**
   * Covers the same two fields as equals, so equal Rules hash alike. The result changes after
   * setRule or setPort.
   */
  public int hashCode() {
    return Arrays.hashCode(new Object[] { this.getRule(), this.getPort() });
  }
  
  /**
   * Adds one Seq reference for refnum on each call.
   */
  public final int incRefnum() {
    Seq.incGoRef(this.refnum, this);
    return this.refnum;
  }
  
  public final native void setPort(long port);
  
  public final native void setRule(String rule);
  
  /*
  La clase `Rule` es una regla que se entrega al motor con `Engine.addDirectRule()`; 
  consta del texto de la regla y de un puerto.

  Representa una instancia nativa identificada por `refnum`, registrada con `Seq.trackGoRef`. 
  Los getters y setters de `Rule` y `Port` son nativos; `toString()`, `equals()` y 
  `hashCode()` se basan en ellos.
  */
}
