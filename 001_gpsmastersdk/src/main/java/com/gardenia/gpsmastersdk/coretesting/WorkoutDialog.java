/*
 * Shows one workout from a TKLHandler in a fixed-size dialog split into two stacked read-only
 * tables: labelled session totals above, and one row per track point below. The constructor stores
 * the handler and calls initComponent. initComponent puts the handler's track points in
 * Global.pointList before the point table model reads them, then fills the summary through
 * reloadSData. Both models change only through their setValueAt, which fires a cell update so the
 * table repaints.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.tklcontrol.TKLHandler;
import com.gardenia.gpsmastersdk.tklcontrol.TKLTrackPoint;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class WorkoutDialog extends JDialog{
    public SummaryTableModel   summaryTableModel;
    public TKLHandler tklFile;
    /**
     * Row counter used by GPSDataTableModel's constructor: reset to 0 there, and left equal to the
     * number of track points afterwards.
     */
    public int count = 0;
    public WorkoutDialog(TKLHandler tfile){
        this.tklFile = tfile;
        initComponent();
    }
    public void initComponent(){
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        int x = (ge.getMaximumWindowBounds().width - this.getWidth()) / 2;
        int y = (ge.getMaximumWindowBounds().height - this.getHeight()) / 2;
        this.setLocation(x, y);
        this.setSize(800,500);
        this.setResizable(false);
        // Two rows and one column: the summary pane, added first, takes the top half and the point
        // table the bottom half.
        this.setLayout(new GridLayout(2,1));
        this.setTitle("Workout Detail");
        
        // Must run before GPSDataTableModel is constructed, because that model sizes its array
        // from Global.pointList and reads every point from it.
        Global.pointList = tklFile.getTrackPointList();
	//======Createtable======================//
	summaryTableModel = new SummaryTableModel();
	JTable summaryTable = new JTable(summaryTableModel);
        JScrollPane summaryScrollPane = new JScrollPane(summaryTable);
        this.add(summaryScrollPane);
	GPSDataTableModel dTableModel = new GPSDataTableModel();
	JTable table = new JTable(dTableModel);
	 
	JScrollPane scrollPane = new JScrollPane(table);
        this.add(scrollPane);
        // Runs after summaryTableModel is assigned, since reloadSData writes into it.
        reloadSData();
    }
    class SummaryTableModel extends AbstractTableModel {
		
	private String[] columnNames = {"ITEM","DATA"};
	/**
	 * Column 0 holds fixed labels and column 1 starts empty. reloadSData fills column 1 by row
	 * index, so the row order here must match the indexes used there.
	 */
	private Object[][] data = {
            {"START TIME",""},
            {"WORKOUT TIME",""},
            {"NO OF LAPS",""},
            {"Total Distance",""},
            {"Avg. Speed",""},
            {"Max. Speed",""},
            {"Total Calorie",""},
            {"Avg. HR",""},
            {"Max. HR",""},
            {"Min. HR",""},
            {"HR Above Zone Time",""},
            {"HR In Zone Time",""},
            {"HR Below Zone Time",""}
           };
	
	@Override
	public String getColumnName(int col) {
            return columnNames[col];
	}

	@Override
	public int getRowCount() {
            return data.length;
	}

	@Override
	public int getColumnCount() {
            return columnNames.length;
	}

	@Override
	public Object getValueAt(int row, int col) {
            return data[row][col];
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
            return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
            // Reached through reloadSData; users can't edit cells, because isCellEditable returns
            // false.
            data[row][col] = value;
            fireTableCellUpdated(row, col);
	}		
    }
    public void reloadSData(){
        // Each call reads getSessionSummary again and writes one row's data cell, from start time
        // at row 0 down to time below the zone at row 12. Numeric arguments such as 3 and 1 are
        // passed to the summary's string formatters.
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getStartTimeString(), 0, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getWorkoutTimeString(), 1, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getNumberOfLaps(), 2, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getDistanceString(3), 3, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getAverageSpeedString(1), 4, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getMaxSpeedString(1), 5, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getCaloriesString(1), 6, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getHeartRateString(), 7, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getMaxHRString(), 8, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getMinHRString(), 9, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getAboveZoneTime(), 10, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getInZoneTime(), 11, 1);
        this.summaryTableModel.setValueAt(tklFile.getSessionSummary().getBelowZoneTime(), 12, 1);
    }
    class GPSDataTableModel extends AbstractTableModel {
        
        private String[] columnNamesIsMetric = {
            "ITEM","DATE TIME","SV","SPEED","ALTITUDE","HEADING","2Pt.DISTANCE","DISTANCE","LONGITUDE","LATITUDE"};
            /**
             * A field initializer, so it runs before the constructor body: one row per point and
             * ten columns, one per entry of columnNamesIsMetric. An empty point list gives zero
             * rows.
             */
            private Object[][] data = new Object[Global.pointList.size()][10];
        public GPSDataTableModel(){
            count = 0;
            for(int i = 0; i < Global.pointList.size();i++){
                	
                TKLTrackPoint tempPoint = Global.pointList.get(i);
               	// 1-based row number, so the first point shows 1.
               	data[count][0] = count + 1;
                data[count][1] = tempPoint.getDateTimeString();
                data[count][2] = tempPoint.getSatelliteNumber();
                data[count][3] = tempPoint.getSpeedString(2);
                data[count][4] = tempPoint.getAltitude(false);
                data[count][5] = tempPoint.getHeading();
                data[count][6] = tempPoint.getDistanceString(3);
                data[count][7] = tempPoint.getTotalDistanceString(3);
                // Values above 180 show as "--", here and for latitude below. Other values are
                // printed with %f in the default locale with six decimals, e.g. 121.5 becomes
                // "121.500000", or "121,500000" where the comma is the decimal mark.
                data[count][8] = tempPoint.getLongitude()> 180 ? "--" :
                        String.format(Locale.getDefault(), "%f", tempPoint.getLongitude());
                data[count][9] = tempPoint.getLatitude() > 180? "--" :
                        String.format(Locale.getDefault(), "%f",  tempPoint.getLatitude());
               	count++;		
            }
        }
        @Override
        public String getColumnName(int col) {
            return columnNamesIsMetric[col];
        }

        @Override
        public int getRowCount() {
            return data.length;
	}

        @Override
        public int getColumnCount() {
            return columnNamesIsMetric.length;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return data[row][col];	
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
            return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
            data[row][col] = value;
            fireTableCellUpdated(row, col);
	}		
    }
}
