// Stand-in for Minecraft's formatted line of text (host); one wrapped line as a plain string.
package net.minecraft;

public final class class_5481 {
    private final String text;

    public class_5481(String text) {
        this.text = text;
    }

    public String getString() {
        return this.text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
