package net.calnotix.config.gui.widget;

import net.minecraft.class_2561;

/**
 * A row of the options screen that shows one option under its name.
 */
public abstract class OptionWidget<T> extends VAbstractWidget {
    protected OptionWidget(class_2561 name) {
        this.message = name;
    }
}
