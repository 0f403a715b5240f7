// Stand-in for Minecraft with the Fabric loader and Mod Menu (host): runs the client entrypoints
// and shows the mod's config screen in a Swing window.
package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ExampleClient {
    private static final int GUI_WIDTH = 640;
    private static final int GUI_HEIGHT = 360;
    private static final int SCALE = 2;

    private ExampleClient() {
    }

    /** Instances of every class listed under entrypoints.<name> in each fabric.mod.json. */
    public static List<Object> entrypoints(String name) {
        ClassLoader loader = loader();
        List<Object> result = new ArrayList<>();
        try {
            Enumeration<URL> files = loader.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                JsonObject mod;
                try (InputStream in = url.openStream()) {
                    mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                JsonObject all = mod.getAsJsonObject("entrypoints");
                if (all == null || !all.has(name)) {
                    continue;
                }
                JsonArray entries = all.getAsJsonArray(name);
                for (JsonElement entry : entries) {
                    String className = entry.isJsonObject()
                            ? entry.getAsJsonObject().get("value").getAsString()
                            : entry.getAsString();
                    // Only a plain class name or the value of an object entry is read, and the
                    // class is built through its no-argument constructor; Fabric loader also
                    // honours the object's adapter key and accepts class::member references, which
                    // fail here.
                    result.add(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load entrypoints '" + name + "'", e);
        }
        return result;
    }

    public static void runClientEntrypoints() {
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
    }

    /** Creates the first modmenu entrypoint's config screen (no parent) and shows it. */
    public static class_437 openConfigScreen(class_310 client) {
        List<Object> modmenu = entrypoints("modmenu");
        if (modmenu.isEmpty()) {
            throw new IllegalStateException("No modmenu entrypoint");
        }
        // Mod Menu passes its own mod list screen as the parent, but here the parent is always
        // null.
        class_437 screen = ((ModMenuApi) modmenu.get(0)).getModConfigScreenFactory().create(null);
        client.method_1507(screen);
        return screen;
    }

    public static void main(String[] args) throws Exception {
        try {
            SwingUtilities.invokeAndWait(() -> {
                runClientEntrypoints();
                class_310 client = new class_310(GUI_WIDTH, GUI_HEIGHT);
                openConfigScreen(client);
                new Window(client).show();
            });
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw e;
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ExampleClient.class.getClassLoader();
    }

    /** The window; every method runs on the Swing event thread. */
    private static final class Window {
        private final class_310 client;
        private final JFrame frame = new JFrame("Example client");
        private final JPanel panel;
        private final Timer tickTimer;
        private final Timer repaintTimer;
        private int mouseX;
        private int mouseY;

        Window(class_310 client) {
            this.client = client;
            this.panel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    paintScreen((Graphics2D) g);
                }
            };
            this.panel.setPreferredSize(new Dimension(GUI_WIDTH * SCALE, GUI_HEIGHT * SCALE));
            this.panel.setBackground(java.awt.Color.BLACK);
            this.panel.setFocusable(true);

            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    track(e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    track(e);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    track(e);
                    class_437 screen = client.field_1755;
                    if (screen != null) {
                        screen.method_25402(event(e), false);
                    }
                    follow();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    track(e);
                    class_437 screen = client.field_1755;
                    if (screen != null) {
                        screen.method_25406(event(e));
                    }
                    follow();
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    track(e);
                    class_437 screen = client.field_1755;
                    if (screen != null) {
                        screen.method_25401(guiX(e), guiY(e), 0, -e.getPreciseWheelRotation());
                    }
                    follow();
                }
            };
            this.panel.addMouseListener(mouse);
            this.panel.addMouseMotionListener(mouse);
            this.panel.addMouseWheelListener(mouse);

            this.panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
            this.panel.getActionMap().put("close", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    class_437 screen = client.field_1755;
                    if (screen != null) {
                        screen.method_25419();
                    }
                    follow();
                }
            });

            new DropTarget(this.panel, new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent e) {
                    if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        e.rejectDrop();
                        return;
                    }
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        List<?> files = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        List<Path> paths = new ArrayList<>();
                        for (Object file : files) {
                            paths.add(((File) file).toPath());
                        }
                        class_437 screen = client.field_1755;
                        if (screen != null) {
                            screen.method_29638(paths);
                        }
                        e.dropComplete(true);
                    } catch (Exception ex) {
                        e.dropComplete(false);
                        throw new IllegalStateException("Drop failed", ex);
                    }
                    follow();
                }
            });

            this.tickTimer = new Timer(50, e -> {
                class_437 screen = client.field_1755;
                if (screen != null) {
                    screen.method_25393();
                }
                follow();
            });
            this.repaintTimer = new Timer(16, e -> this.panel.repaint());

            this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            this.frame.setResizable(false);
            this.frame.setContentPane(this.panel);
            this.frame.pack();
            this.frame.setLocationRelativeTo(null);
        }

        void show() {
            this.frame.setVisible(true);
            this.panel.requestFocusInWindow();
            this.tickTimer.start();
            this.repaintTimer.start();
            follow();
        }

        private void paintScreen(Graphics2D g) {
            class_437 screen = this.client.field_1755;
            if (screen == null) {
                return;
            }
            Graphics2D gui = (Graphics2D) g.create();
            try {
                gui.scale(SCALE, SCALE);
                screen.method_25394(new class_332(gui), this.mouseX, this.mouseY, 0f);
            } finally {
                gui.dispose();
            }
        }

        /** Closes the window once the game has no screen left. */
        private void follow() {
            if (this.client.field_1755 == null) {
                this.tickTimer.stop();
                this.repaintTimer.stop();
                this.frame.dispose();
                System.exit(0);
            }
        }

        private void track(MouseEvent e) {
            this.mouseX = (int) guiX(e);
            this.mouseY = (int) guiY(e);
        }

        private static double guiX(MouseEvent e) {
            return e.getX() / (double) SCALE;
        }

        private static double guiY(MouseEvent e) {
            return e.getY() / (double) SCALE;
        }

        private static class_11909 event(MouseEvent e) {
            int button = switch (e.getButton()) {
                case MouseEvent.BUTTON1 -> 0;
                case MouseEvent.BUTTON3 -> 1;
                case MouseEvent.BUTTON2 -> 2;
                default -> Math.max(0, e.getButton() - 1);
            };
            return new class_11909(guiX(e), guiY(e), button);
        }
    }
}
