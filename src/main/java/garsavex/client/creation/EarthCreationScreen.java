/*
 * Builds an in-place world-creation screen layered over a CreateWorldScreen, with three views
 * chosen by the showOptions and showIntegrations flags: a main page with name, seed, scale and two
 * toggles, a scrolling options list, and a scrolling integrations list. Every toggle and scale
 * button routes through change, which applies the edit to the shared EarthCreationContext, records
 * any RuntimeException message in failure and rebuilds all widgets, so init redraws every control
 * from current state. Because rebuilding discards the list, scroll offsets are saved beforehand
 * and restored afterwards. onClose steps back one view at a time before returning to the parent.
 */
package garsavex.client.creation;

import garsavex.client.creation.EarthCreationLayout.Rect;
import garsavex.compat.EarthIntegrationSettings;
import garsavex.mixin.client.EarthCreateWorldInvoker;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** World-creation screen for Earth worlds with scale, structure and integration options. */
public final class EarthCreationScreen extends Screen {
    /**
     * Scale choices; each value n gets its label from key "scale.n" and tooltip from
     * "scale.n.info", and index i is placed in layout.scales().get(i), so the layout must supply a
     * rectangle for every entry.
     */
    private static final List<Integer> SCALES = List.of(543, 326, 217);
    private final CreateWorldScreen parent;
    /**
     * All edits go to this context, and each rebuild reads its values back, so the widgets carry
     * no state of their own.
     */
    private final EarthCreationContext state;
    private EarthCreationLayout layout;
    private boolean showOptions;
    private boolean showIntegrations;
    /**
     * Null while the main view is shown; saveScroll checks for that before reading an offset.
     */
    private Rows rows;
    /**
     * Kept apart from integrationsScroll so that switching between the two lists restores each
     * list's own position.
     */
    private double optionsScroll;
    private double integrationsScroll;
    /**
     * Message from the most recent failed change, or null once a change succeeds; while set, the
     * create button is disabled and both views show an error line.
     */
    private String failure;

    public EarthCreationScreen(CreateWorldScreen parent) {
        super(t("title"));
        this.parent = parent;
        this.state = EarthCreationContext.of(parent);
    }

    public static void open(CreateWorldScreen parent) {
        Minecraft.getInstance().setScreen(new EarthCreationScreen(parent));
    }

    @Override
    protected void init() {
        // Recomputed on every init so that a resize or rebuild uses the current screen size; rows
        // is cleared because the main view has no list.
        layout = EarthCreationLayout.of(width, height);
        rows = null;
        if (showOptions) initOptions();
        else initMain();
    }

    private void initMain() {
        // The responders write to the creator on each keystroke without going through change, so
        // typing never triggers a rebuild.
        field("selectWorld.enterName", layout.worldName(), state.creator().getName(), state.creator()::setName);
        field("selectWorld.enterSeed", layout.seed(), state.creator().getSeed(), state.creator()::setSeed);
        // The scale buttons and both toggles appear only when Earth options are present.
        state.options().ifPresent(options -> {
            for (int index = 0; index < SCALES.size(); index++) {
                int scale = SCALES.get(index);
                Button button = action(t("scale." + scale), layout.scales().get(index), () ->
                        change(() -> state.selectScale(scale)));
                // The currently selected scale is shown by disabling its button; for example, with
                // options.scale() at 326 the middle button is inactive and the other two can be
                // clicked.
                button.active = scale != options.scale();
                button.setTooltip(Tooltip.create(t("scale." + scale + ".info")));
            }
            var wrap = layout.circumnavigation();
            boolean wrapAvailable = state.circumnavigationAvailable();
            CycleButton<Boolean> wrapButton = CycleButton.onOffBuilder(state.circumnavigation())
                    .create(wrap.x(), wrap.y(), wrap.width(), wrap.height(), t("circumnavigation"),
                            (button, value) -> change(() -> state.setCircumnavigation(value)));
            wrapButton.active = wrapAvailable;
            wrapButton.setTooltip(Tooltip.create(t(wrapAvailable ? "circumnavigation.info" : "circumnavigation.unavailable")));
            addRenderableWidget(wrapButton);
            boolean capitalAvailable = state.capitalAvailable();
            // The capital toggle needs both the village master control and availability; the
            // tooltip reports unavailability first, then the normal info, and otherwise says the
            // master is off.
            boolean capitalEnabled = options.villageControlsActive() && capitalAvailable;
            var capital = layout.capital();
            CycleButton<Boolean> capitalButton = CycleButton.onOffBuilder(options.capitalVillages())
                    .create(capital.x(), capital.y(), capital.width(), capital.height(), t("capital.short"),
                            (button, value) -> change(() -> state.capital(value)));
            capitalButton.active = capitalEnabled;
            capitalButton.setTooltip(Tooltip.create(t(!capitalAvailable ? "capital.unavailable"
                    : capitalEnabled ? "capital.info" : "master_off.info")));
            addRenderableWidget(capitalButton);
        });
        // rebuildWidgets runs init again, which now takes the options branch.
        action(t("options"), layout.options(), () -> { showOptions = true; rebuildWidgets(); });
        Button create = action(t("create"), layout.create(), () -> {
            // The guard repeats the active check below, so a click can reach the parent's level
            // creation only for an Earth world.
            if (state.isEarth()) ((EarthCreateWorldInvoker) parent).garsavex$createLevel();
        });
        // Creation is blocked while a change has failed; the tooltip below gives the message.
        create.active = state.isEarth() && failure == null;
        if (failure != null) create.setTooltip(Tooltip.create(Component.literal(failure)));
        action(CommonComponents.GUI_BACK, layout.back(), this::onClose);
    }

    private void field(String label, Rect bounds, String initial, Consumer<String> write) {
        EditBox box = new EditBox(font, bounds.x(), bounds.y(), bounds.width(), bounds.height(), Component.translatable(label));
        box.setMaxLength(128);
        // The value is set before the responder is attached, so filling in the initial text is not
        // written back to the creator.
        box.setValue(initial);
        box.setResponder(write);
        addRenderableWidget(box);
    }

    private void initOptions() {
        Rect bounds = layout.optionsList();
        rows = addRenderableWidget(new Rows(bounds.width(), bounds.height(), bounds.y()));
        rows.setX(bounds.x());
        // Integrations are offered only when the saved settings carry a positive policy version,
        // and then only options reporting themselves available.
        List<EarthIntegrationSettings.Option> integrations = state.integrations().policyVersion() > 0 ? Arrays.stream(
                        EarthIntegrationSettings.Option.values())
                .filter(EarthIntegrationSettings.Option::available)
                .toList()
                : List.of();
        // If the integrations view was requested but no option remains, control falls through and
        // the flag is cleared, so the plain options list is shown instead.
        if (showIntegrations && !integrations.isEmpty()) {
            addIntegrations(integrations);
            rows.setScrollAmount(integrationsScroll);
            action(CommonComponents.GUI_BACK, layout.done(), this::onClose);
            return;
        }
        showIntegrations = false;
        // This leaves the Earth screen entirely and shows the parent's own settings.
        rows.add(Button.builder(t("minecraft_settings"), button -> minecraft.setScreen(parent))
                .tooltip(Tooltip.create(t("minecraft_settings.info"))).build());
        state.options().ifPresent(options -> {
            // The scroll is saved before switching, because the rebuild replaces this list.
            if (!integrations.isEmpty()) rows.add(Button.builder(t("integrations"), button -> {
                        saveScroll();
                        showIntegrations = true;
                        rebuildWidgets();
                    })
                    .build());
            if (state.geographicNaturalistAvailable()) rows.add(toggle("naturalist", state.geographicNaturalist(),
                    state::setGeographicNaturalist, true, "naturalist.info"));
            rows.add(toggle("structures", options.generateStructures(), state::structures, true, "structures.info"));
            boolean master = options.villageControlsActive();
            rows.add(toggle("ordinary", options.ordinaryVillages(), state::ordinary, master,
                    master ? "ordinary.info" : "master_off.info"));
            if (state.regionalAvailable()) {
                rows.add(toggle("regional", options.regionalVillages(), state::regional, master,
                        master ? "regional.info" : "master_off.info"));
            }
            var configuration = options.geographicStructures();
            // The geographic structures row is shown when regional villages are available or its
            // configuration has a positive policy version, and it is enabled only while structure
            // generation is on.
            if (state.regionalAvailable() || configuration.policyVersion() > 0) {
                boolean structureMaster = options.generateStructures();
                rows.add(toggle("geographic_structures", configuration.enabled(), state::geographicStructures,
                        structureMaster, structureMaster ? "geographic_structures.info" : "master_off.info"));
            }
        });
        rows.add(Button.builder(t("reset"), button -> {
            saveScroll();
            // On either answer the confirm screen hands back to this screen, which runs init
            // again; only a confirmation applies the recommended values, and through change, so a
            // failure is recorded.
            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                minecraft.setScreen(this);
                if (confirmed) change(state::recommended);
            }, t("reset.title"), t("reset.info"), t("reset"), CommonComponents.GUI_CANCEL));
        }).build());
        rows.setScrollAmount(optionsScroll);
        Button done = action(CommonComponents.GUI_DONE, layout.done(), this::onClose);
        if (failure != null) done.setTooltip(Tooltip.create(Component.literal(failure)));
    }

    private void addIntegrations(List<EarthIntegrationSettings.Option> integrations) {
        EarthIntegrationSettings saved = state.integrations();
        for (EarthIntegrationSettings.Option option : integrations) {
            String prefix = "integration." + option.key();
            // Seasons shows named values instead of on and off: false is labelled with the july
            // key and true with the geographic key.
            if (option == EarthIntegrationSettings.Option.SEASONS) {
                CycleButton<Boolean> button = CycleButton.builder((Boolean value) -> value
                                ? t("integration.seasons.geographic")
                                : t("integration.seasons.july"))
                                .withValues(false, true)
                                .withInitialValue(option.enabled(saved))
                        .create(0, 0, 150, 20, t("integration.seasons"),
                                (ignored, value) -> change(() -> state.setIntegration(option, value)));
                button.setTooltip(Tooltip.create(t(prefix + ".info")));
                rows.add(button);
            } else {
                rows.add(toggle(prefix, option.enabled(saved), value -> state.setIntegration(option, value), true,
                        prefix + ".info"));
            }
        }
    }

    /**
     * Builds a list toggle whose edits go through change; the active flag lets callers grey it out
     * when a master setting is off.
     */
    private CycleButton<Boolean> toggle(String key, boolean selected, Consumer<Boolean> write, boolean active, String description) {
        CycleButton<Boolean> button = CycleButton.onOffBuilder(selected)
                .create(0, 0, 150, 20, t(key), (ignored, value) -> change(() -> write.accept(value)));
        button.active = active;
        button.setTooltip(Tooltip.create(t(description)));
        return button;
    }

    private Button action(Component text, Rect bounds, Runnable action) {
        return addRenderableWidget(Button.builder(text, ignored -> action.run()).bounds(bounds.x(), bounds.y(), bounds.width(), bounds.height()).build());
    }

    private void saveScroll() {
        // The else belongs to the inner if, so neither offset is touched when rows is null;
        // otherwise the offset of the list now shown is stored.
        if (rows != null) if (showIntegrations) integrationsScroll = rows.getScrollAmount();
        else optionsScroll = rows.getScrollAmount();
    }

    /**
     * Applies one edit and then rebuilds, whether or not it failed, so the widgets always reflect
     * the state after the attempt.
     */
    private void change(Runnable mutation) {
        saveScroll();
        try {
            mutation.run();
            failure = null;
        } catch (RuntimeException error) {
            // An exception without a message falls back to toString, so failure is never left null
            // after an error.
            failure = error.getMessage() == null ? error.toString() : error.getMessage();
        }
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // Back from integrations returns to options, back from options returns to the main page,
        // and back from the main page returns to the parent screen.
        if (showOptions) {
            saveScroll();
            if (showIntegrations) showIntegrations = false;
            else showOptions = false;
            rebuildWidgets();
        } else {
            minecraft.setScreen(parent);
        }
    }
    /**
     * Narrates the current list's title in the option views, otherwise the screen title followed
     * by the scale description.
     */
    @Override public Component getNarrationMessage() { return showOptions ? t(showIntegrations ? "integrations" : "options.title") : title.copy().append(CommonComponents.NARRATION_SEPARATOR).append(scaleLabel()); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (showOptions) {
            graphics.drawCenteredString(font, t(showIntegrations ? "integrations" : "options.title"), width / 2, 12, 0xffffff);
            // The error notice sits twelve pixels above the done button, in the same red as the
            // main view.
            if (failure != null) graphics.drawCenteredString(font, t("error"), width / 2, layout.done().y() - 12, 0xff8888);
            return;
        }
        graphics.drawCenteredString(font, title, width / 2, layout.titleY(), 0xffffff);
        // Field labels are drawn eleven pixels above their fields, since the edit boxes show no
        // label of their own.
        graphics.drawString(font, Component.translatable("selectWorld.enterName"), layout.worldName().x(), layout.worldName().y() - 11, 0xd0d0d0, false);
        graphics.drawString(font, Component.translatable("selectWorld.enterSeed"), layout.seed().x(), layout.seed().y() - 11, 0xd0d0d0, false);
        graphics.drawString(font, t("scale.label"), layout.scales().getFirst().x(), layout.scales().getFirst().y() - 11, 0xd0d0d0, false);
        if (failure != null) graphics.drawCenteredString(font, t("error"), width / 2, layout.create().bottom() + 1, 0xff8888);
    }

    private Component scaleLabel() {
        // A saved config with options present reports the selected scale, one without options
        // reports it as legacy, and no saved config at all reports that the world is not Earth;
        // the scale is cast to int for display.
        return state.savedConfig().map(config -> state.options().isPresent()
                ? t("scale.selected", (int) config.scale())
                : t("scale.legacy", (int) config.scale())).orElseGet(() -> t("not_earth"));
    }

    /**
     * Every key is placed under the "garsavex.creation." prefix, so t("reset") reads
     * "garsavex.creation.reset".
     */
    private static Component t(String key, Object... args) { return Component.translatable("garsavex.creation." + key, args); }

    private final class Rows extends ContainerObjectSelectionList<Row> {
        /**
         * Entries are 24 pixels tall while widgets are drawn 20 tall, leaving a gap between rows.
         */
        Rows(int width, int height, int top) { super(EarthCreationScreen.this.minecraft, width, height, top, 24); }
        /**
         * Rows are 20 pixels narrower than the list, leaving room for the scrollbar placed 7
         * pixels inside its right edge.
         */
        @Override public int getRowWidth() { return getWidth() - 20; }
        @Override protected int getScrollbarPosition() { return getX() + getWidth() - 7; }
        void add(AbstractWidget widget) { addEntry(new Row(widget)); }
    }

    private static final class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final AbstractWidget widget;
        Row(AbstractWidget widget) { this.widget = widget; }
        /**
         * Exposing the widget as the entry's only child lets the list forward clicks and keys to
         * it.
         */
        @Override public List<? extends GuiEventListener> children() { return List.of(widget); }
        @Override public List<? extends NarratableEntry> narratables() { return List.of(widget); }
        @Override public void render(GuiGraphics graphics, int index, int y, int x, int width, int height, int mouseX,
                                     int mouseY, boolean hovered, float partialTick) {
            // The widget is moved to the entry's slot and given its width on every frame, so
            // scrolling and resizing need no other bookkeeping.
            widget.setRectangle(width, 20, x, y);
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
