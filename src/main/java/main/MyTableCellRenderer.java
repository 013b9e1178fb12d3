package main;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer de la columna Numero: la fila que el equipo reproduce ahora va en negrita.
 */
public class MyTableCellRenderer extends DefaultTableCellRenderer {

    private int playingRow = -1;

    /** Fila que se reproduce ahora, -1 si ninguna. */
    public void setPlayingRow(int row) {
        playingRow = row;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (row == playingRow)
            setFont(getFont().deriveFont(Font.BOLD));
        return this;
    }
}
