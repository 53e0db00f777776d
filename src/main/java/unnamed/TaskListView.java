package unnamed;

public class TaskListView {
}
