/*
 * Shows the workouts held in the shared static GPSdata.rawData list in a read-only Swing dialog
 * split into two stacked tables. The top table has one row per workout, and the bottom table lists
 * the track points of whichever workout is selected. Both table models read GPSdata.rawData or the
 * chosen RawData each time Swing asks for a cell, so they show the list's contents at that moment
 * rather than a copy. Selecting a row calls updateTrackPoints, which hands that workout to the
 * bottom model, fires a full change so the table requeries, and retitles the dialog.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.data.RawData;
import com.gardenia.gpsmastersdk.data.RawDataRecord;
import com.gardenia.gpsmastersdk.tklcontrol.ActivityClassifier;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class RawDataDialog extends JDialog {

    public int count = 0;
    public JTable workoutTable;
    public JTable trackPointTable;
    private WorkoutListTableModel workoutTableModel;
    private TrackPointTableModel trackPointTableModel;

    public RawDataDialog() {
        initComponent();
    }

    public void initComponent() {
        setSize(900, 600);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Centres the dialog on the usable screen area, e.g. bounds 1920x1040 give x =
        // (1920-900)/2 = 510 and y = (1040-600)/2 = 220.
        int x = (ge.getMaximumWindowBounds().width - getWidth()) / 2;
        int y = (ge.getMaximumWindowBounds().height - getHeight()) / 2;
        setLocation(x, y);
        setResizable(true);
        setTitle("Raw Data Objects (ObjectCreator Data)");

        // Use 2 rows: workout list on top, track points on bottom
        setLayout(new GridLayout(2, 1));

        // Top table: Workout list
        workoutTableModel = new WorkoutListTableModel();
        workoutTable = new JTable(workoutTableModel);
        // Single selection means getSelectedRow names exactly the one workout whose points are
        // shown.
        workoutTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane workoutScrollPane = new JScrollPane(workoutTable);
        add(workoutScrollPane);

        // Bottom table: Track points for selected workout
        trackPointTableModel = new TrackPointTableModel();
        trackPointTable = new JTable(trackPointTableModel);
        JScrollPane trackPointScrollPane = new JScrollPane(trackPointTable);
        add(trackPointScrollPane);

        // Add listener to update track points when workout is selected
        workoutTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips the interim events fired while the user drags, so the bottom table is
                // rebuilt once the selection settles.
                if (!e.getValueIsAdjusting()) {
                    int selectedRow = workoutTable.getSelectedRow();
                    // No sorter is installed, so the view row equals the index into
                    // GPSdata.rawData; the bounds check drops the -1 sent when the selection
                    // clears and any row beyond a list that has shrunk.
                    if (selectedRow >= 0 && selectedRow < GPSdata.rawData.size()) {
                        updateTrackPoints(selectedRow);
                    }
                }
            }
        });
    }

    /**
     * The model swap alone does not notify the table, so fireTableDataChanged must follow for the
     * new row count and cells to be read.
     */
    private void updateTrackPoints(int workoutIndex) {
        RawData selectedWorkout = GPSdata.rawData.get(workoutIndex);
        trackPointTableModel.setWorkout(selectedWorkout);
        trackPointTableModel.fireTableDataChanged();

        // Update dialog title to show which workout is selected
        setTitle("Raw Data Objects - Selected: " + selectedWorkout.getLocalId());
    }

    // Workout List Table Model
    class WorkoutListTableModel extends AbstractTableModel {

        /**
         * Column order must stay in step with the case numbers in getValueAt; adding a name
         * without a case shows an empty column.
         */
        private String[] columnNames = {
                "#", "Local ID", "Date", "Start Time (UTC)", "Duration", "Distance",
                "Top Speed", "Average Speed", "Paddles/Steps", "Paddle/Step Distance",
                "Calories", "Activity Type", "Beach Code", "Waves/Non-surf Type", "UTC Offset",
                "Track Points"
        };

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public int getRowCount() {
            // A null list shows as an empty table rather than failing.
            if (GPSdata.rawData == null)
                return 0;
            return GPSdata.rawData.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Rows past the end of a list that shrank between the count and the paint render as
            // blank.
            if (GPSdata.rawData == null || row >= GPSdata.rawData.size()) {
                return "";
            }

            RawData workout = GPSdata.rawData.get(row);

            switch (col) {
                case 0:
                    return row + 1; // Row number (1-based)
                case 1:
                    return workout.getLocalId() != null ? workout.getLocalId() : "N/A";
                case 2:
                    return workout.getDate() != null ? workout.getDate() : "N/A";
                case 3:
                    return workout.getStartTime() != null ? workout.getStartTime() : "N/A";
                case 4:
                    return workout.getDuration() != null ? workout.getDuration() : "N/A";
                case 5:
                    return workout.getDistance() != null ? workout.getDistance() : "N/A";
                case 6:
                    return workout.getTopSpeed() != null ? workout.getTopSpeed() : "N/A";
                case 7:
                    return workout.getAverageSpeed() != null ? workout.getAverageSpeed() : "N/A";
                case 8:
                    // Negative step and calorie counts are treated as missing and shown as "N/A".
                    long paddles = workout.getPaddles();
                    return paddles >= 0 ? paddles : "N/A";
                case 9:
                    return workout.getPaddleDistance() != null ? workout.getPaddleDistance() : "N/A";
                case 10:
                    long calories = workout.getCalories();
                    return calories >= 0 ? calories : "N/A";
                case 11:
                    String activityLabel = workout.isSurfActivity() ? "Surf" : "Track";
                    // E.g. type 26 gives "1a", uppercased to "Surf (0x1A)" or "Track (0x1A)"
                    // depending on isSurfActivity.
                    return activityLabel + " (0x" + Long.toHexString(workout.getType()).toUpperCase() + ")";
                case 12:
                    int beachCode = workout.getBeachCode();
                    // E.g. beach code 42 renders as "0x002A"; a negative code shows "N/A".
                    return beachCode >= 0 ? String.format("0x%04X", beachCode) : "N/A";

                case 13: // Number of waves (surf) or activity subtype (non-surf)

                    if (workout.isSurfActivity()) {
                        // For surf workouts the column holds the raw wave count, even when it is
                        // zero.
                        return workout.getNumberOfWave();
                    }

                    // 1) Readable subtype label, if available
                    String subtypeLabel = workout.getNonSurfSubtypeLabel();
                    if (subtypeLabel != null) {
                        return subtypeLabel;
                    }

                    // 2) Otherwise map the activity code
                    if (workout.getNumberOfWave() > 0) {
                        // Only the low 16 bits go to the lookup, but an unmapped code prints the
                        // full value, e.g. 0x10005 looks up 0x0005 and, failing that, shows
                        // "0x10005".
                        String label = ActivityClassifier.mapActivityCode(workout.getNumberOfWave() & 0xFFFF);
                        if (label != null) {
                            return label;
                        }
                        return String.format("0x%04X", workout.getNumberOfWave());
                    }

                    // A non-surf workout with no subtype label and a code of zero or less has
                    // nothing to show.
                    return "N/A";

                case 14: // UTC Offset
                    // "%+d" always prints a sign, e.g. 8 gives "GMT+8", -5 gives "GMT-5" and 0
                    // gives "GMT+0".
                    return String.format("GMT%+d", workout.getUtcOffset());
                case 15: // Track Points count
                    // A workout with a null point list counts as having no points.
                    return workout.getRawData() != null ? workout.getRawData().size() : 0;

                default:
                    return "";
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Every cell is read-only.
            return false;
        }
    }

    // Track Point Table Model
    class TrackPointTableModel extends AbstractTableModel {

        private String[] columnNames = {
                "Point #", "Time (UTC)", "Longitude", "Latitude"
        };

        /**
         * Stays null until a workout is selected, which makes the bottom table empty at first.
         */
        private RawData currentWorkout = null;

        /**
         * Only stores the reference; the caller must fire a table change for it to show.
         */
        public void setWorkout(RawData workout) {
            this.currentWorkout = workout;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public int getRowCount() {
            if (currentWorkout == null || currentWorkout.getRawData() == null) {
                return 0;
            }
            return currentWorkout.getRawData().size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Covers no selection yet, a workout without points, and a row index beyond a list
            // that has shrunk.
            if (currentWorkout == null || currentWorkout.getRawData() == null ||
                    row >= currentWorkout.getRawData().size()) {
                return "";
            }

            RawDataRecord point = currentWorkout.getRawData().get(row);

            switch (col) {
                case 0:
                    // Shows the point's own id, which need not equal its position in the list.
                    return point.getId();
                case 1:
                    return point.getTime() != null ? point.getTime() : "N/A";
                case 2:
                    return point.getLongitude() != null ? point.getLongitude() : "N/A";
                case 3:
                    return point.getLatitude() != null ? point.getLatitude() : "N/A";
                default:
                    return "";
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }
}
