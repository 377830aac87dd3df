package app.table;

import java.util.ArrayList;
import java.util.List;

public class Grid {

    public static class Row {

        public List<Cell> cells;

        public Row() {
            cells = new ArrayList<>();
        }
    }

    /**
     * A data cell.
     *
     * Values are stored as a list of floats.
     */
    public static class Cell {

        /**
         * This list is kept as passed, not copied.
         */
        public List<Float> values;

        public Cell(List<Float> values) {
            this.values = values;
        }
    }

    public List<Row> rows;

    public float scale;

    public int width;

    public int height;

    /**
     * Constructs a new grid.
     *
     * @param length the number of rows
     */
    public Grid(int length) {
        // Creates length rows, each with no cells. The constructor never sets scale, width or
        // height.
        rows = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            rows.add(new Row());
        }
    }

    public int rowCount() {
        return rows.size();
    }

    public int columnCount() {
        // Reads only row 0, so it assumes all rows are the same length. On a grid with no rows it
        // throws IndexOutOfBoundsException.
        return rows.get(0).cells.size();
    }

    public List<Float> valuesAt(int r, int c) {
        // Returns the stored list itself, so changes to it show up in the grid.
        return rows.get(r).cells.get(c).values;
    }
}
