/*
 * An option with no stored value that shows a button and runs a Runnable when triggered. It is
 * built with a setter that does nothing and a getter that always returns false. isChanged always
 * reports false and apply does nothing, so applying options never treats it as modified. runAction
 * and getButtonLabel are what ActionOptionWidget is handed through this object.
 */
package net.calnotix.config.option;

import net.minecraft.class_2561;
import net.calnotix.config.gui.widget.ActionOptionWidget;
import net.calnotix.config.gui.widget.OptionWidget;

public class ActionOption extends Option<Boolean> {
    private final class_2561 buttonLabel;
    private final Runnable action;

    public ActionOption(class_2561 name, class_2561 buttonLabel, Runnable action) {
        // The value function ignores its argument and always returns buttonLabel as the displayed
        // text.
        super(name, value -> {}, () -> false, value -> buttonLabel);
        this.buttonLabel = buttonLabel;
        this.action = action;
    }

    @Override
    public OptionWidget<?> createWidget() {
        return new ActionOptionWidget(this, this.name);
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public void apply() {
    }

    public class_2561 getButtonLabel() {
        return this.buttonLabel;
    }

    public void runAction() {
        this.action.run();
    }
}
