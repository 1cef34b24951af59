// Stand-in for the outside jeep library (not the real library): holds the tokenizer settings.
package net.obnevex.jeep;

public class JTokens {
    private JTokenConfig config = new JTokenConfig();

    public JTokenConfig config() {
        return config;
    }

    public void setConfig(JTokenConfig config) {
        this.config = config;
    }
}
