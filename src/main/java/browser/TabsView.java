package browser;

/** The list of open tabs, told when tabs come and go. */
public interface TabsView {
    void tabAdded();

    void tabRemoved(int position);

    void tabChanged(int position);

    void tabsInitialized();
}
