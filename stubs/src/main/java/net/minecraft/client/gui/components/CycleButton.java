// Stand-in for Minecraft's CycleButton: a button that steps through values, labelled
// "<name>: <value>" (the options.generic_value translation).
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private static final Component OPTION_ON = Component.translatable("options.on");
    private static final Component OPTION_OFF = Component.translatable("options.off");

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public interface ValueListSupplier<T> {
        List<T> getSelectedList();

        List<T> getDefaultList();

        static <T> ValueListSupplier<T> create(Collection<T> values) {
            List<T> copy = List.copyOf(values);
            return new ValueListSupplier<>() {
                @Override
                public List<T> getSelectedList() {
                    return copy;
                }

                @Override
                public List<T> getDefaultList() {
                    return copy;
                }
            };
        }
    }

    private final Component name;
    private final ValueListSupplier<T> values;
    private final Function<T, Component> valueText;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, ValueListSupplier<T> values,
            Function<T, Component> valueText, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.valueText = valueText;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return builder((Boolean on) -> on ? OPTION_ON : OPTION_OFF).withValues(true, false).withInitialValue(initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.translatable("options.generic_value", name, valueText.apply(value)));
    }

    /** Steps to the next value of the list, wrapping around, and reports it. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        List<T> list = values.getSelectedList();
        // Always steps forward: Minecraft's CycleButton steps back one value when Shift is held,
        // but no Shift check is made here.
        int next = (list.indexOf(value) + 1) % list.size();
        setValue(list.get(next));
        onValueChange.onValueChange(this, value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private ValueListSupplier<T> values = ValueListSupplier.create(List.of());
        private T initialValue;

        public Builder(Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withValues(Collection<T> values) {
            return withValues(ValueListSupplier.create(values));
        }

        public Builder<T> withValues(ValueListSupplier<T> values) {
            this.values = values;
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            initialValue = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {});
        }

        /** Without an initial value the first value of the default list is shown. */
        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            List<T> defaults = values.getDefaultList();
            if (defaults.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T initial = initialValue != null ? initialValue : defaults.getFirst();
            return new CycleButton<>(x, y, width, height, name, values, valueText, initial, onValueChange);
        }
    }
}
