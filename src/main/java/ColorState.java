/**
 * Holds a character width, a line height and an RGB colour; setPreset resets both sizes, and
 * presets 1 and 2 also set the colour to white (255) or black (0), while preset 0 keeps the
 * colour.
 */
final class ColorState {
    /**
     * setPreset cases 0 to 2 zero charWidth and lineHeight. Any other index leaves all fields
     * unchanged.
     */
    byte charWidth = 5;
    byte lineHeight = 6;
    /**
     * Colour channels start at 0.
     */
    int blue;
    int green;
    int red;

    ColorState() {
    }

    final void setPreset(int fontId) {
        switch (fontId) {
            case 0:
                this.charWidth = 0;
                this.lineHeight = 0;
                return;
            case 1:
                this.charWidth = 0;
                this.lineHeight = 0;
                this.red = 255;
                this.green = 255;
                this.blue = 255;
                return;
            case 2:
                this.charWidth = 0;
                this.lineHeight = 0;
                this.red = 0;
                this.green = 0;
                this.blue = 0;
                return;
            default:
                return;
        }
    }
}
