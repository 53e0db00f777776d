package unnamed;

public class DisplayCanvas extends javax.microedition.lcdui.Canvas {
}
