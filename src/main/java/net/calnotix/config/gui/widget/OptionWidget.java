package net.calnotix.config.gui.widget;

import net.minecraft.class_2561;
import net.calnotix.config.option.Option;

/**
 * A row of the options screen that shows one option.
 */
public abstract class OptionWidget<T> extends VAbstractWidget {
    protected final Option<T> option;

    protected OptionWidget(Option<T> option, class_2561 name) {
        this.option = option;
        this.message = name;
    }
}
