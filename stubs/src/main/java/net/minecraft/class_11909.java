// Stand-in for Minecraft's mouse button event (host): pointer x/y in GUI pixels and the button.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button) {
    /** The button: 0 left (primary), 1 right, 2 middle. */
    public int method_74245() {
        return this.button;
    }
}
