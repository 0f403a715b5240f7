package net.calnotix.config.option;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.calnotix.config.gui.widget.OptionWidget;

/**
 * A setting shown on the options screen: its name, how to write and read its value, and how to
 * show a value as text.
 */
public abstract class Option<T> {
    protected final class_2561 name;
    protected final Consumer<T> setter;
    protected final Supplier<T> getter;
    protected final Function<T, class_2561> translator;

    protected Option(class_2561 name, Consumer<T> setter, Supplier<T> getter, Function<T, class_2561> translator) {
        this.name = name;
        this.setter = setter;
        this.getter = getter;
        this.translator = translator;
    }

    public abstract OptionWidget<?> createWidget();

    public abstract boolean isChanged();

    public abstract void apply();
}
