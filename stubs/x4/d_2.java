package x4;

/**
 * Stand-in for the push SDK's task completion listener, under its shrunk name.
 */
public interface d_2<T> {
    void a(i_2<T> task);
}
