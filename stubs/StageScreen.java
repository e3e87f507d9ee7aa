/*
 * Stand-in for the gameplay (screen 8192), which is not in these files: it shows the stage that
 * was set up before requestScreen(8192) and goes back to the menu on a key.
 */
class StageScreen {
    GameCanvas game;
    String[] lines;

    StageScreen(GameCanvas game) {
        this.game = game;
    }

    void start() {
        String name;
        if (game.pendingStage == 0) { name = game.resources.strings[68]; }
        else if (game.pendingStage == 666) { name = game.resources.strings[69]; }
        else if (game.useAltColors) { name = "Level pack"; }
        else { name = game.resources.strings[70 + game.currentStage]; }
        lines = new String[] {
            name,
            "stage " + game.currentStage,
            "mode " + game.stageMode,
            "variant " + game.stageVariant,
            "pending " + game.pendingStage,
            "pack colours " + (game.useAltColors ? "on" : "off")
        };
    }

    void paint() {
        game.fillRect(0, 0, game.width, game.height, 0);
        game.font.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            game.font.drawText(lines[i], 0, lines[i].length(), game.width >> 1, 40 + i * 24, 1);
        }
        if (game.useAltColors) {
            for (int i = 0; i < 3; i++) {
                game.drawDot(game.width >> 1, 230, 36 - i * 12, game.altColors[i * 3], game.altColors[i * 3 + 1], game.altColors[i * 3 + 2]);
            }
        }
        game.hideButton(0);
        game.showButton(13, 1);
    }

    void handleInput(int keys) {
        game.requestScreen(4096);
    }
}
