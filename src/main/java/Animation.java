/**
 * Pairs a Sprite with an integer id, both held in public mutable fields.
 */
public final class Animation {

    public Sprite sprite;
    public int id;

    public Animation(Sprite sprite, int id) {
        this.sprite = sprite;
        this.id = id;
    }
}
