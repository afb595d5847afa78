// Stand-in for the native side of engine.Rule: the rule text and port, kept in Java.
package shadows;

import engine.Rule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Rule.class)
public class ShadowRule {
    private String rule;
    private long port;

    @Implementation
    protected static int __New() {
        return ShadowKey.nextRefnum();
    }

    @Implementation
    protected String getRule() {
        return rule;
    }

    @Implementation
    protected void setRule(String rule) {
        this.rule = rule;
    }

    @Implementation
    protected long getPort() {
        return port;
    }

    @Implementation
    protected void setPort(long port) {
        this.port = port;
    }
}
