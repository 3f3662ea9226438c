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
    
    public String toString() {
        String string = "";
        String string2 = "";
        switch (this.type) {
            case 0: {
                string = "CARD ";
                break;
            }
            case 1: {
                string = "CHANGE COLOR ";
                break;
            }
            case 2: {
                string = "DRAW ";
                break;
            }
            case 3: {
                string = "PASS ";
                break;
            }
            default: {
                string = "MOVE TYPE NAO CADASTRADO";
                break;
            }
        }
        switch (this.color) {
            case 0: {
                string2 = "Red";
                break;
            }
            case 1: {
                string2 = "Green ";
                break;
            }
            case 2: {
                string2 = "Yellow";
                break;
            }
            case 3: {
                string2 = "Blue";
                break;
            }
            case 4: {
                string2 = "Special";
                break;
            }
            default: {
                string2 = "COR NAO CADASTRADA";
                break;
            }
        }
        // Only colour changes print the colour name; other moves print the raw colour number.
        if (this.type == 1) {
            return new StringBuffer().append("GameMove( ").append(string).append(string2).append(")").toString();
        }
        return new StringBuffer().append("GameMove( ").append(string).append(this.color).append(")").toString();
    }
}
