package kd.ai.gai.core.engine.flow;

/**
 * Where a node sits on the designer canvas.
 */
public class Position {

    private Double x;
    private Double y;

    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }
}
