/*
 * Runs the game as a JavaFX application. start(Stage) builds a window with a scaled canvas, four
 * buttons and labels bound to credits and bet, then starts an AnimationTimer that drives every
 * frame. Each frame first updates the reels, scores the visible 3x3 grid once the last reel
 * settles and pays any winnings one credit per frame; it then redraws the reels, the frame and the
 * paylines the bet enables. The bet and start handlers act only while no spin runs, and the
 * spinning flag, shared by start and update, is what marks the end of a spin.
 */
package org.bitbucket.weldaza.slotmachine;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class SlotMachine extends Application {
    private IntegerProperty credits;
    private IntegerProperty bet;
    private boolean spinning;
    private int payout;
    private int win;

    public SlotMachine() {
        super();

        // Play begins with 100 credits at a bet of 1, which enables only the middle line.
        credits = new SimpleIntegerProperty(100);
        bet = new SimpleIntegerProperty(1);
        spinning = false;
        payout = 0;
        win = 0;
    }

    /**
     * launch creates a separate instance on the JavaFX thread and calls start(Stage) on it.
     */
    public static void start(String[] args) {
        launch(args);
    }

    public void start(Stage pStage) {
        BorderPane root = new BorderPane();
        Scene scene = new Scene(root, Main.initial_width, Main.initial_height);
        root.setBackground(Background.EMPTY);
        root.setPadding(new Insets(5));

        scene.setFill(Color.hsb(0, 0.5, 1.0));

        root.setBackground(new Background(new BackgroundImage[] {
                new BackgroundImage(Main.images.get("background"),
                        null, null, null, null)
                }));

        // Create machine canvas
        StackPane panel = new StackPane();
        final Canvas canvas = new Canvas(Main.canvas_size, Main.canvas_size);
        final GraphicsContext gc = canvas.getGraphicsContext2D();
        root.setCenter(panel);
        panel.getChildren().add(canvas);
        // Scales the fixed 400-pixel canvas by the smaller pane side divided by 400, so it fits
        // and stays square; a 600x340 pane gives 0.85.
        NumberBinding scale =
                Bindings.divide(Bindings.min(panel.widthProperty(), panel.heightProperty()),
                        Main.canvas_size);
        canvas.scaleXProperty().bind(scale);
        canvas.scaleYProperty().bind(scale);

        // A zero minimum size lets the pane shrink below the canvas, so the scale can drop under
        // 1.
        panel.setMinWidth(0);
        panel.setMinHeight(0);

        // Create buttons
        final HBox buttons = new HBox(5);
        final Button start = new Button("Start");
        final Button stop = new Button("Stop");
        final Button up = new Button("+");
        final Button down = new Button("-");
        root.setBottom(buttons);
        buttons.setPadding(new Insets(5, 0, 0, 0));
        buttons.setAlignment(Pos.CENTER);
        buttons.getChildren().addAll(start, stop, up, down);
        start.setOnAction(a -> start());
        stop.setOnAction(a -> stop_reel());
        up.setOnAction(a -> bet_up());
        down.setOnAction(a -> bet_down());

        // Create info panel
        BorderPane info_panel = new BorderPane();
        HBox credits_box = new HBox();
        Label credits_value = new Label();
        HBox bet_box = new HBox();
        Label bet_value = new Label();
        info_panel.setLeft(credits_box);
        info_panel.setRight(bet_box);
        credits_value.textProperty().bind(Bindings.convert(credits));
        bet_value.textProperty().bind(Bindings.convert(bet));
        credits_box.getChildren().addAll(new Label("Credits: "), credits_value);
        bet_box.getChildren().addAll(new Label("Bet: "), bet_value);
        root.setTop(info_panel);

        pStage.setScene(scene);
        pStage.setTitle(Main.title);
        pStage.show();

        AnimationTimer timer = new AnimationTimer() {
            public void handle(long now) {
                Color fill = (Color) scene.getFill();
                // Cycles the background hue over time: now is in nanoseconds, so now >> 25 steps
                // one degree about every 34 ms.
                scene.setFill(Color.hsb(now >> 25, fill.getSaturation(), fill.getBrightness()));
                update(now);
                draw(gc, now);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {}
            }
        };
        timer.start();
    }

    private void bet_up() {
        int b = bet.getValue();
        int c = credits.getValue();
        // Raises the bet to at most 3 and never above the credits held, so the next spin can be
        // paid; a bet of 0 stays at 0.
        if (!spinning && b > 0 && b < 3 && b < c) {
            bet.setValue(b + 1);
        }
    }

    private void bet_down() {
        int b = bet.getValue();
        // Never lowers the bet below 1.
        if (!spinning && b > 1)
            bet.setValue(b - 1);
    }

    private void start() {
        int b = bet.getValue();
        int new_credits = credits.getValue() - b;
        // The cost is deducted up front; update clips the bet once the spin is scored. For example,
        // 5 credits at bet 3 leave 2, and a losing spin drops the bet to 2. A bet of 0 blocks play.
        if (b != 0 && !spinning) {
            credits.setValue(new_credits);
        } else
            return;

        // Only reels that are OFF react to start. Setting spinning here means update sees no
        // change until every reel has settled.
        for (Reel r : Main.reels)
            r.start();
        spinning = true;
        // Clearing win stops the previous spin's lines from blinking.
        win = 0;
    }

    private void stop_reel() {
        // Stops the first reel at full speed and returns, so each click stops one reel, left to
        // right; while the reels are winding up, a click stops nothing.
        for (Reel r : Main.reels)
            if (r.stop())
                return;
    }

    private void update(long now) {
        boolean still_spinning = false;
        for (Reel r : Main.reels) {
            // r.update() comes first so that every reel advances each frame; on the right of ||,
            // it would be skipped for later reels once one reel reported true.
            still_spinning = r.update() || still_spinning;
        }
        // Because start() already sets spinning, the change seen here is the last reel settling,
        // and the grid is scored then.
        if (spinning != still_spinning) {
            spinning = still_spinning;
            Symbol[][] visible = new Symbol[3][3];
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                    // Row 0 is the bottom symbol of each reel and row 2 the top, matching the y
                    // positions used in draw.
                    visible[col][row] = Main.reels[col].getSymbol(row);
                }
            }
            int w = 0;
            // Cases fall through: bet 3 checks both diagonals plus the lines of bets 2 and 1 (five
            // in all), bet 2 checks the top, bottom and middle rows, and bet 1 checks only the
            // middle row. Each winning line sets its bit in w and adds its symbol's payout once,
            // whatever the bet; three sevens on the middle row add 300.
            switch (bet.getValue()) {
                case 3:
                    if (visible[0][0] == visible[1][1] &&
                            visible[1][1] == visible[2][2]) {
                        w |= 1 << 4;
                        payout += visible[0][0].payout;
                    }
                    if (visible[0][2] == visible[1][1] &&
                            visible[1][1] == visible[2][0]) {
                        w |= 1 << 3;
                        payout += visible[0][2].payout;
                    }
                case 2:
                    if (visible[0][0] == visible[1][0] &&
                            visible[1][0] == visible[2][0]) {
                        w |= 1 << 2;
                        payout += visible[0][0].payout;
                    }
                    if (visible[0][2] == visible[1][2] &&
                            visible[1][2] == visible[2][2]) {
                        w |= 1 << 1;
                        payout += visible[0][2].payout;
                    }
                case 1:
                    if (visible[0][1] == visible[1][1] &&
                            visible[1][1] == visible[2][1]) {
                        w |= 1;
                        payout += visible[0][1].payout;
                    }
            }
            win = w;
            // Clips the bet to what can be afforded, counting winnings not yet credited.
            bet.setValue(Math.min(bet.getValue(), credits.getValue() + payout));
        }
        // Pending payout moves into credits one per frame, so winnings count up on screen; a 300
        // win takes 300 frames.
        if (payout > 0) {
            credits.setValue(credits.getValue() + 1);
            --payout;
        }
    }

    private void draw(GraphicsContext gc, long now) {
        gc.clearRect(0, 0, Main.canvas_size, Main.canvas_size);
        for (int reel = 0; reel < 3; reel++) {
            Reel r = Main.reels[reel];
            // Shifts the strip down by up to 89 of the 90 pixels between symbols as index grows.
            int off = (int) (90 * r.getOffset());
            // Four symbols are drawn so that a fourth can slide in from above while three rows
            // show; symbol i sits at y = 245 - 90*i.
            for (int symbol = 0; symbol < 4; symbol++) {
                String name = r.getSymbol(symbol).name;
                gc.drawImage(Main.images.get(name), 65 + reel * 95, 245 - symbol * 90 + off);
            }
        }
        // Wipes the strips above and below the window so overflowing symbols are hidden before the
        // frame image is drawn over them.
        gc.clearRect(0, 0, Main.canvas_size, 55);
        gc.clearRect(0, 345, Main.canvas_size, 55);
        gc.drawImage(Main.images.get("slots"), 0, 0);

        // Draw lines
        // Flips every 200 ms; winning lines are skipped in one phase so they blink.
        final boolean off = now / 200000000 % 2 == 0;
        // Uses the same fall-through as update. Each image pair marks one payline and is skipped
        // in one blink phase when its win bit is set.
        switch (bet.getValue()) {
            case  3:
                if (off || (win & 1 << 3) == 0) {
                    gc.drawImage(Main.images.get("diagonal1"), 0, 0);
                    gc.drawImage(Main.images.get("diagonal3"), 350, 350);
                }
                if (off || (win & 1 << 4) == 0) {
                    gc.drawImage(Main.images.get("diagonal2"), 350, 0);
                    gc.drawImage(Main.images.get("diagonal4"), 0, 350);
                }
            case 2:
                if (off || (win & 1 << 1) == 0) {
                    gc.drawImage(Main.images.get("horizontal1"), 0, 85);
                    gc.drawImage(Main.images.get("horizontal2"), 350, 85);
                }
                if (off || (win & 1 << 2) == 0) {
                    gc.drawImage(Main.images.get("horizontal1"), 0, 265);
                    gc.drawImage(Main.images.get("horizontal2"), 350, 265);
                }
            case 1:
                if (off || (win & 1) == 0) {
                    gc.drawImage(Main.images.get("horizontal1"), 0, 175);
                    gc.drawImage(Main.images.get("horizontal2"), 350, 175);
                }
            case 0:
            default:
                break;
        }
    }
}
