/*
 * Lets the user choose a shader pack from the names ShaderPackManager enumerates, import zip files
 * through an asynchronous file dialog or a list of dropped paths, switch custom packs on or off,
 * and commit the choice with ShaderPackManager.applySelection. Edits live in selectedPack and
 * packEnabled, while appliedPack and appliedEnabled hold the last committed pair, and isDirty
 * compares the two to decide whether Apply is active. method_25426 runs updateLayout before
 * refreshPacks and before placing buttons, because the scroll clamp and every position read the
 * panel fields it sets. While fileDialogFuture is pending, Import, Open Folder and Apply stay
 * disabled until method_25393 sees the future finish and clears it.
 */
package net.calnotix.config.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.calnotix.render.shader.ShaderPackManager;
import net.calnotix.vulkan.util.ColorUtil;

import org.jetbrains.annotations.Nullable;

public class VShaderPackScreen extends class_437 {
   private static final int OUTER_MARGIN = 18;
   private static final int PANEL_GAP = 12;
   private static final int ROW_HEIGHT = 32;
   private static final int ROW_GAP = 6;
   /**
    * Space kept below the left panel: the panel height is the screen height minus 44 minus this,
    * and the back and apply buttons sit 30 pixels into this band.
    */
   private static final int ACTION_BAR_HEIGHT = 74;
   /**
    * Room kept at the bottom of the left panel for the three stacked buttons, which are spaced 24
    * pixels apart.
    */
   private static final int LEFT_BUTTON_STACK_HEIGHT = 72;
   private static final int PANEL_BACKGROUND = ColorUtil.ARGB.pack(0.05F, 0.05F, 0.07F, 0.9F);
   private static final int PANEL_BORDER = ColorUtil.ARGB.pack(0.58F, 0.12F, 0.14F, 0.75F);
   private static final int PANEL_ACCENT = ColorUtil.ARGB.pack(0.82F, 0.18F, 0.12F, 0.2F);
   private static final int ROW_BACKGROUND = ColorUtil.ARGB.pack(0.12F, 0.12F, 0.15F, 0.85F);
   private static final int ROW_HOVER = ColorUtil.ARGB.pack(0.25F, 0.12F, 0.1F, 0.9F);
   private static final int ROW_SELECTED = ColorUtil.ARGB.pack(0.58F, 0.14F, 0.12F, 0.9F);
   private static final int TEXT_PRIMARY = 0xF2F2F2;
   private static final int TEXT_SECONDARY = 0xB7B7B7;
   private static final int TEXT_MUTED = 0x8A8A8A;
   private final class_437 parent;
   private final List<String> availablePacks = new ArrayList<>();
   /**
    * Pack picked in the list but not yet applied; refreshPacks and importPacks fill it whenever
    * packs exist, and it stays null only when the list is empty.
    */
   @Nullable
   private String selectedPack;
   /**
    * Last committed pack; the constructor seeds it from ShaderPackManager, applyChanges sets it
    * only after applySelection succeeds, and refreshPacks clears it, together with appliedEnabled,
    * when the pack leaves the directory.
    */
   @Nullable
   private String appliedPack;
   private boolean packEnabled;
   private boolean appliedEnabled;
   private int leftPanelX;
   private int leftPanelY;
   private int leftPanelWidth;
   private int leftPanelHeight;
   private int listX;
   private int listY;
   private int listWidth;
   private int listHeight;
   /**
    * Pixel offset subtracted from every row position, kept between 0 and getMaxScroll by the wheel
    * handler and by refreshPacks.
    */
   private int listScroll;
   private class_4185 importButton;
   private class_4185 openFolderButton;
   private class_4185 toggleButton;
   private class_4185 applyButton;
   /**
    * Non-null while a file dialog is open; updateButtonState treats it as a busy flag, and
    * method_25393 polls and clears it.
    */
   @Nullable
   private CompletableFuture<Optional<Path>> fileDialogFuture;
   @Nullable
   private class_2561 statusMessage;
   /**
    * Countdown for the status banner: setStatus sets it to 160, method_25393 lowers it by one per
    * call, and the banner is drawn only while it is above zero.
    */
   private int statusTicks;

   public VShaderPackScreen(class_437 parent) {
      super(class_2561.method_43471("calnotix.shaderPackScreen.title"));
      this.parent = parent;
      // Both the edit pair and the applied pair start from the same values, so isDirty is false
      // and Apply starts disabled.
      this.selectedPack = ShaderPackManager.getSelectedPackName().orElse(null);
      this.appliedPack = this.selectedPack;
      this.packEnabled = ShaderPackManager.isPackEnabled();
      this.appliedEnabled = this.packEnabled;
   }

   protected void method_25426() {
      this.updateLayout();
      this.refreshPacks();
      int buttonWidth = this.leftPanelWidth - 24;
      int buttonX = this.leftPanelX + 12;
      // Example: with leftPanelY 44 and leftPanelHeight 200, the first button sits at 44 + 200 -
      // 72 - 12 = 160, so the three buttons sit at 160, 184 and 208, and the last ends 16 pixels
      // above the panel's bottom edge.
      int firstButtonY = this.leftPanelY + this.leftPanelHeight - LEFT_BUTTON_STACK_HEIGHT - 12;
      this.importButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("calnotix.shaderPackScreen.import"), (button) -> {
         this.beginImport();
      }).method_46434(buttonX, firstButtonY, buttonWidth, 20).method_46431());
      this.openFolderButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("calnotix.shaderPackScreen.openFolder"), (button) -> {
         ShaderPackManager.openShaderpackFolder();
      }).method_46434(buttonX, firstButtonY + 24, buttonWidth, 20).method_46431());
      // Created with an empty label; the updateButtonState call at the end of this method writes
      // the On/Off text.
      this.toggleButton = this.method_37063(class_4185.method_46430(class_2561.method_43473(), (button) -> {
         if (this.selectedPack != null) {
            this.packEnabled = !this.packEnabled;
            this.updateButtonState();
         }
      }).method_46434(buttonX, firstButtonY + 48, buttonWidth, 20).method_46431());
      // Puts the back and apply buttons 30 pixels below the panels, inside the ACTION_BAR_HEIGHT
      // band.
      int bottomY = this.leftPanelY + this.leftPanelHeight + 30;
      this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), (button) -> {
         this.method_25419();
      }).method_46434(field_22789 / 2 - 106, bottomY, 100, 20).method_46431());
      this.applyButton = this.method_37063(class_4185.method_46430(class_2561.method_43471("calnotix.options.buttons.apply"), (button) -> {
         this.applyChanges();
      }).method_46434(field_22789 / 2 + 6, bottomY, 100, 20).method_46431());
      this.updateButtonState();
   }

   public void method_25393() {
      super.method_25393();
      if (this.statusTicks > 0) {
         --this.statusTicks;
      }

      if (this.fileDialogFuture != null) {
         // join cannot block here because isDone is already true; an empty Optional imports
         // nothing, and a failed dialog shows the cause's message, while the finally block always
         // clears the future and re-enables the buttons.
         if (this.fileDialogFuture.isDone()) {
            try {
               Optional<Path> result = this.fileDialogFuture.join();
               result.ifPresent((path) -> {
                  this.importPacks(List.of(path));
               });
            } catch (CompletionException e) {
               this.setStatus(class_2561.method_43470("Import failed: " + e.getCause().getMessage()));
            } finally {
               this.fileDialogFuture = null;
               this.updateButtonState();
            }

         }
      }
   }

   public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
      // Order sets the layering: gradient, panels, titles and panel contents come first, then
      // super draws the widgets, and the status banner is drawn last so it sits on top.
      guiGraphics.method_25296(0, 0, field_22789, field_22790, ColorUtil.ARGB.pack(0.04F, 0.04F, 0.05F, 1.0F), ColorUtil.ARGB.pack(0.08F, 0.04F, 0.04F, 1.0F));
      this.drawPanel(guiGraphics, this.leftPanelX, this.leftPanelY, this.leftPanelWidth, this.leftPanelHeight);
      this.drawPanel(guiGraphics, this.listX, this.leftPanelY, this.listWidth, this.leftPanelHeight);
      guiGraphics.method_27534(this.field_22793, this.field_22785, field_22789 / 2, 12, TEXT_PRIMARY);
      guiGraphics.method_27534(this.field_22793, class_2561.method_43470("Import a VulkShade shader zip, then apply it live."), field_22789 / 2, 26, TEXT_SECONDARY);
      this.renderLeftPanel(guiGraphics);
      this.renderPackList(guiGraphics, mouseX, mouseY, partialTick);
      super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
      if (this.statusMessage != null && this.statusTicks > 0) {
         // Example: at width 300 the banner is min(252, 380) = 252 wide and starts at x = 24,
         // which centres it.
         int bannerWidth = Math.min(field_22789 - 48, 380);
         int bannerX = (field_22789 - bannerWidth) / 2;
         guiGraphics.method_25294(bannerX, 44, bannerX + bannerWidth, 62, PANEL_BACKGROUND);
         guiGraphics.method_25294(bannerX, 44, bannerX + bannerWidth, 45, PANEL_BORDER);
         guiGraphics.method_27534(this.field_22793, this.statusMessage, field_22789 / 2, 50, TEXT_PRIMARY);
      }

   }

   public boolean method_25402(class_11909 event, boolean doubleClick) {
      // Widgets get the click first, so pressing a button never also selects a row behind it.
      if (super.method_25402(event, doubleClick)) {
         return true;
      } else {
         String clickedPack = this.getPackAt(event.comp_4798(), event.comp_4799());
         if (clickedPack != null) {
            this.selectedPack = clickedPack;
            // Choosing a pack turns custom packs on only when nothing is applied; once a pack has
            // been applied, the user's On/Off choice is left alone.
            if (!this.packEnabled && this.appliedPack == null) {
               this.packEnabled = true;
            }

            this.updateButtonState();
            return true;
         } else {
            return false;
         }
      }
   }

   public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
      if (!this.isInsideList(mouseX, mouseY)) {
         return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
      } else {
         int maxScroll = this.getMaxScroll();
         // The event is still consumed when the list fits, so scrolling over the list never
         // reaches super.
         if (maxScroll <= 0) {
            return true;
         } else {
            // One wheel notch moves 38 pixels, a row plus a gap; a positive amount lowers the
            // offset, and the result is clamped, e.g. offset 100 with amount -1 gives 138, cut
            // back to maxScroll if larger.
            this.listScroll = Math.clamp(this.listScroll - (int)Math.round(verticalAmount * (ROW_HEIGHT + ROW_GAP)), 0, maxScroll);
            return true;
         }
      }
   }

   /**
    * Hands the path list straight to importPacks, which imports each path in turn.
    */
   public void method_29638(List<Path> paths) {
      this.importPacks(paths);
   }

   public void method_25419() {
      this.field_22787.method_1507(this.parent);
   }

   private void renderLeftPanel(class_332 guiGraphics) {
      int x = this.leftPanelX + 12;
      int y = this.leftPanelY + 12;
      guiGraphics.method_27535(this.field_22793, class_2561.method_43471("calnotix.shaderPackScreen.current"), x, y, TEXT_SECONDARY);
      y += 14;
      // Shows the selected pack whenever custom packs are on, even before it is applied; otherwise
      // it shows the built-in label.
      class_2561 currentLabel = this.packEnabled && this.selectedPack != null ? class_2561.method_43470(this.selectedPack) : class_2561.method_43471("calnotix.shaderPackScreen.builtIn");
      guiGraphics.method_27535(this.field_22793, currentLabel, x, y, TEXT_PRIMARY);
      y += 26;
      guiGraphics.method_27535(this.field_22793, class_2561.method_43471("calnotix.shaderPackScreen.selected"), x, y, TEXT_SECONDARY);
      y += 14;
      class_2561 selectedLabel = this.selectedPack != null ? class_2561.method_43470(this.selectedPack) : class_2561.method_43471("calnotix.shaderPackScreen.noSelection");
      guiGraphics.method_27535(this.field_22793, selectedLabel, x, y, TEXT_PRIMARY);
      y += 26;
      guiGraphics.method_27535(this.field_22793, class_2561.method_43470(this.packEnabled ? "Custom pack enabled" : "Built-in shaders active"), x, y, TEXT_PRIMARY);
      y += 18;
      guiGraphics.method_27535(this.field_22793, class_2561.method_43470("Folder: " + ShaderPackManager.getShaderpacksDirectory().getFileName()), x, y, TEXT_MUTED);
      y += 26;
      int textWidth = this.leftPanelWidth - 24;

      // Wraps the hint to the panel's inner width and moves down 10 pixels per wrapped line.
      for(class_5481 line : this.field_22793.method_1728(class_2561.method_43471("calnotix.shaderPackScreen.dropHint"), textWidth)) {
         guiGraphics.method_35720(this.field_22793, line, x, y, TEXT_MUTED);
         y += 10;
      }

   }

   private void renderPackList(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
      int headerX = this.listX + 12;
      int headerY = this.leftPanelY + 12;
      guiGraphics.method_27535(this.field_22793, class_2561.method_43471("calnotix.shaderPackScreen.available"), headerX, headerY, TEXT_SECONDARY);
      int scissorX = this.listX + 8;
      int scissorY = this.listY;
      int scissorRight = this.listX + this.listWidth - 8;
      int scissorBottom = this.listY + this.listHeight;
      // method_44379 takes the list bounds computed above; each branch below calls method_44380
      // before it finishes, so the two calls stay paired.
      guiGraphics.method_44379(scissorX, scissorY, scissorRight, scissorBottom);
      if (this.availablePacks.isEmpty()) {
         guiGraphics.method_27535(this.field_22793, class_2561.method_43471("calnotix.shaderPackScreen.empty"), this.listX + 12, this.listY + 12, TEXT_MUTED);
         guiGraphics.method_44380();
      } else {
         int rowWidth = this.listWidth - 24;
         int y = this.listY + 8 - this.listScroll;

         for(String pack : this.availablePacks) {
            // Rows wholly above or below the view are skipped, but y still moves on so later rows
            // keep the same positions that getPackAt computes.
            if (y + ROW_HEIGHT >= this.listY && y <= this.listY + this.listHeight) {
               boolean hovered = mouseX >= this.listX + 12 && mouseX <= this.listX + 12 + rowWidth && mouseY >= y && mouseY <= y + ROW_HEIGHT;
               boolean selected = Objects.equals(this.selectedPack, pack);
               boolean applied = Objects.equals(this.appliedPack, pack) && this.appliedEnabled;
               // A selected row keeps its colour even while hovered.
               int rowColor = selected ? ROW_SELECTED : (hovered ? ROW_HOVER : ROW_BACKGROUND);
               guiGraphics.method_25294(this.listX + 12, y, this.listX + 12 + rowWidth, y + ROW_HEIGHT, rowColor);
               // A 3-pixel stripe on the left edge uses the stronger border colour only when this
               // pack is both the applied one and enabled.
               guiGraphics.method_25294(this.listX + 12, y, this.listX + 15, y + ROW_HEIGHT, applied ? PANEL_BORDER : PANEL_ACCENT);
               guiGraphics.method_27535(this.field_22793, class_2561.method_43470(pack), this.listX + 22, y + 8, TEXT_PRIMARY);
               // The applied tag wins over the selected tag; with neither, the text is empty and
               // no tag is drawn.
               class_2561 tag = applied ? class_2561.method_43471("calnotix.shaderPackScreen.applied") : (selected ? class_2561.method_43471("calnotix.shaderPackScreen.selectedTag") : class_2561.method_43473());
               if (!tag.getString().isEmpty()) {
                  int tagWidth = this.field_22793.method_27525(tag);
                  guiGraphics.method_27535(this.field_22793, tag, this.listX + 12 + rowWidth - tagWidth - 10, y + 8, TEXT_SECONDARY);
               }

               y += ROW_HEIGHT + ROW_GAP;
            } else {
               y += ROW_HEIGHT + ROW_GAP;
            }
         }

         guiGraphics.method_44380();
         // The scrollbar is drawn after method_44380 because its x, listX + listWidth - 8, lies on
         // the right bound passed to method_44379.
         this.renderScrollbar(guiGraphics);
      }
   }

   private void renderScrollbar(class_332 guiGraphics) {
      int maxScroll = this.getMaxScroll();
      if (maxScroll > 0) {
         int barX = this.listX + this.listWidth - 8;
         guiGraphics.method_25294(barX, this.listY + 8, barX + 3, this.listY + this.listHeight - 8, PANEL_ACCENT);
         int viewportHeight = this.listHeight - 16;
         int totalHeight = Math.max(viewportHeight, this.getTotalListHeight());
         // Knob length is proportional to the visible share with a 24-pixel minimum; e.g. a
         // 100-pixel view over 200 pixels of rows gives 50, and at scroll 50 of max 100 the knob
         // sits 25 pixels down its 50-pixel travel.
         int knobHeight = Math.max(24, viewportHeight * viewportHeight / totalHeight);
         int knobTravel = viewportHeight - knobHeight;
         int knobY = this.listY + 8 + knobTravel * this.listScroll / maxScroll;
         guiGraphics.method_25294(barX, knobY, barX + 3, knobY + knobHeight, PANEL_BORDER);
      }
   }

   private void beginImport() {
      // Ignores the click while a dialog is already open, so at most one future is pending.
      if (this.fileDialogFuture == null) {
         this.setStatus(class_2561.method_43470("Select a VulkShade shader zip"));
         this.fileDialogFuture = FileDialogUtil.openFileDialog("Import VulkShade Shader Pack", ShaderPackManager.getShaderpacksDirectory(), "VulkShade shader packs", new String[]{"*.zip"});
         this.updateButtonState();
      }
   }

   private void applyChanges() {
      try {
         // The applied pair changes only when applySelection returns normally; the refresh
         // afterwards may then clear both pairs if the pack has left the directory.
         ShaderPackManager.applySelection(this.selectedPack, this.packEnabled);
         this.appliedPack = this.selectedPack;
         this.appliedEnabled = this.packEnabled;
         this.setStatus(class_2561.method_43470("Shader pack applied"));
         this.refreshPacks();
      } catch (Exception e) {
         this.setStatus(class_2561.method_43470("Apply failed: " + e.getMessage()));
      }

      // Runs on success and on failure so Apply reflects the new dirty state either way.
      this.updateButtonState();
   }

   private void importPacks(List<Path> paths) {
      if (!paths.isEmpty()) {
         List<String> imported = new ArrayList<>();

         // Each path is imported on its own; a failure's status can be replaced by the success
         // message below when other paths were imported.
         for(Path path : paths) {
            try {
               imported.add(ShaderPackManager.importPack(path));
            } catch (Exception e) {
               this.setStatus(class_2561.method_43470("Import failed: " + e.getMessage()));
            }
         }

         if (!imported.isEmpty()) {
            // The list is re-read before the new pack is selected, so refreshPacks cannot reset
            // the new selection.
            this.refreshPacks();
            this.selectedPack = imported.getLast();
            this.packEnabled = true;
            if (imported.size() == 1) {
               this.setStatus(class_2561.method_43470("Imported " + imported.getFirst()));
            } else {
               this.setStatus(class_2561.method_43470("Imported " + imported.size() + " shader packs"));
            }

            this.updateButtonState();
         }
      }
   }

   /**
    * Re-reads the directory and then repairs the state: a missing selection is dropped, a missing
    * applied pack is dropped and marked disabled, an empty selection falls back to the first pack,
    * and custom packs are switched off when no selection remains.
    */
   private void refreshPacks() {
      try {
         this.availablePacks.clear();
         // If enumeration throws, the list stays empty rather than half filled, and the rules
         // below then clear the selection.
         this.availablePacks.addAll(ShaderPackManager.enumeratePacks());
      } catch (Exception e) {
         this.availablePacks.clear();
         this.setStatus(class_2561.method_43470("Failed to read shader packs: " + e.getMessage()));
      }

      if (this.selectedPack != null && !this.availablePacks.contains(this.selectedPack)) {
         this.selectedPack = null;
      }

      if (this.appliedPack != null && !this.availablePacks.contains(this.appliedPack)) {
         this.appliedPack = null;
         this.appliedEnabled = false;
      }

      if (this.selectedPack == null && !this.availablePacks.isEmpty()) {
         this.selectedPack = this.availablePacks.getFirst();
      }

      if (this.selectedPack == null) {
         this.packEnabled = false;
      }

      // The list may have shrunk, so the old offset is pulled back into the new range.
      this.listScroll = Math.clamp(this.listScroll, 0, this.getMaxScroll());
   }

   private void updateLayout() {
      this.leftPanelX = OUTER_MARGIN;
      this.leftPanelY = 44;
      // Width is a third of the screen held between 210 and 240: a 900-pixel screen gives 240, and
      // a 480-pixel screen gives 210.
      this.leftPanelWidth = Math.min(240, Math.max(210, field_22789 / 3));
      this.leftPanelHeight = field_22790 - this.leftPanelY - ACTION_BAR_HEIGHT;
      this.listX = this.leftPanelX + this.leftPanelWidth + PANEL_GAP;
      this.listWidth = field_22789 - this.listX - OUTER_MARGIN;
      // Rows start 34 pixels below the panel top so the header drawn at +12 stays clear, and the
      // 42 removed from the height leaves 8 pixels at the bottom.
      this.listY = this.leftPanelY + 34;
      this.listHeight = this.leftPanelHeight - 42;
   }

   private void updateButtonState() {
      // The buttons are null until method_25426 creates them, so these checks let the method run
      // before then.
      if (this.toggleButton != null) {
         this.toggleButton.field_22763 = this.selectedPack != null;
         this.toggleButton.method_25355(class_2561.method_43470(this.selectedPack == null ? "No pack selected" : (this.packEnabled ? "Use selected pack: On" : "Use selected pack: Off")));
      }

      if (this.importButton != null) {
         this.importButton.field_22763 = this.fileDialogFuture == null;
      }

      if (this.openFolderButton != null) {
         this.openFolderButton.field_22763 = this.fileDialogFuture == null;
      }

      if (this.applyButton != null) {
         // Apply needs a selected pack unless the change is a switch back to the built-in shaders,
         // and it also needs no open dialog and something changed.
         boolean hasSelection = this.selectedPack != null || !this.packEnabled;
         this.applyButton.field_22763 = this.fileDialogFuture == null && hasSelection && this.isDirty();
      }

   }

   private boolean isDirty() {
      return this.packEnabled != this.appliedEnabled || !Objects.equals(this.selectedPack, this.appliedPack);
   }

   private int getMaxScroll() {
      // The visible row area is the list height minus 8 pixels of padding at the top and 8 at the
      // bottom.
      return Math.max(0, this.getTotalListHeight() - (this.listHeight - 16));
   }

   private int getTotalListHeight() {
      // n rows and n - 1 gaps, e.g. three packs give 3 * 32 + 2 * 6 = 108.
      return this.availablePacks.isEmpty() ? 0 : this.availablePacks.size() * ROW_HEIGHT + Math.max(0, this.availablePacks.size() - 1) * ROW_GAP;
   }

   /**
    * Uses the same bounds as the render clip, so rows scrolled out of view cannot be clicked.
    */
   private boolean isInsideList(double mouseX, double mouseY) {
      return mouseX >= this.listX + 8 && mouseX <= this.listX + this.listWidth - 8 && mouseY >= this.listY && mouseY <= this.listY + this.listHeight;
   }

   /**
    * Walks the rows with the same start and step as renderPackList, so a click maps to the row
    * drawn under the pointer; a click in a 6-pixel gap between rows returns null.
    */
   @Nullable
   private String getPackAt(double mouseX, double mouseY) {
      if (!this.isInsideList(mouseX, mouseY)) {
         return null;
      } else {
         int rowWidth = this.listWidth - 24;
         int y = this.listY + 8 - this.listScroll;

         for(String pack : this.availablePacks) {
            if (mouseX >= this.listX + 12 && mouseX <= this.listX + 12 + rowWidth && mouseY >= y && mouseY <= y + ROW_HEIGHT) {
               return pack;
            }

            y += ROW_HEIGHT + ROW_GAP;
         }

         return null;
      }
   }

   /**
    * Fills the panel, then draws a 1-pixel border along each of its four edges on top.
    */
   private void drawPanel(class_332 guiGraphics, int x, int y, int width, int height) {
      guiGraphics.method_25294(x, y, x + width, y + height, PANEL_BACKGROUND);
      guiGraphics.method_25294(x, y, x + width, y + 1, PANEL_BORDER);
      guiGraphics.method_25294(x, y, x + 1, y + height, PANEL_BORDER);
      guiGraphics.method_25294(x + width - 1, y, x + width, y + height, PANEL_BORDER);
      guiGraphics.method_25294(x, y + height - 1, x + width, y + height, PANEL_BORDER);
   }

   /**
    * 160 is the number of method_25393 calls the banner stays up; each new message replaces the
    * old one and restarts the count.
    */
   private void setStatus(class_2561 message) {
      this.statusMessage = message;
      this.statusTicks = 160;
   }
}
