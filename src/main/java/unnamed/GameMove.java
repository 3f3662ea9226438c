/*
 * Holds one move as two integer codes, a move type and a color, and turns them into readable text
 * for logs. The no-argument constructor leaves both codes at 0, which reads as a card move of
 * color 0.
 */
package unnamed;

public class GameMove
{
    public int type;
    public int color;
    
    public GameMove(final int type, final int color) {
        this.type = type;
        this.color = color;
    }
    
    public GameMove() {
    }
    
    /**
     * Type codes 0 to 3 and color codes 0 to 4 have names. Any other code gets a fallback label,
     * so an unknown code still produces text and never fails.
     */
    public String toString() {
        String typeName = "";
        String colorName = "";
        switch (this.type) {
            case 0: {
                typeName = "CARD ";
                break;
            }
            case 1: {
                typeName = "CHANGE COLOR ";
                break;
            }
            case 2: {
                typeName = "DRAW ";
                break;
            }
            case 3: {
                typeName = "PASS ";
                break;
            }
            default: {
                typeName = "MOVE TYPE NAO CADASTRADO";
                break;
            }
        }
        switch (this.color) {
            case 0: {
                colorName = "Red";
                break;
            }
            case 1: {
                colorName = "Green ";
                break;
            }
            case 2: {
                colorName = "Yellow";
                break;
            }
            case 3: {
                colorName = "Blue";
                break;
            }
            case 4: {
                colorName = "Special";
                break;
            }
            default: {
                colorName = "COR NAO CADASTRADA";
                break;
            }
        }
        // Only a color change prints the color name. Every other type prints the raw color number,
        // so colorName is used only on this path. For example, type 1 with color 2 gives
        // "GameMove( CHANGE COLOR Yellow)", and type 0 with color 2 gives "GameMove( CARD 2)".
        if (this.type == 1) {
            return new StringBuffer().append("GameMove( ").append(typeName).append(colorName).append(")").toString();
        }
        return new StringBuffer().append("GameMove( ").append(typeName).append(this.color).append(")").toString();
    }
}
