/*
 * Shows the workouts held in GPSdata.flashdata in a read-only table where only one row can be
 * selected, and lets the user request one of them from the device. The table model copies the
 * first five fields of each row once, when the dialog is built, so later changes to those rows do
 * not appear. The button passes the selected row index to MKT16040Func.setselwk and then calls
 * GetSelectedWorkout, in that order.
 */
package com.gardenia.gpsmastersdk.coretesting;

import com.gardenia.gpsmastersdk.core.MKT16040Func;
import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.tklcontrol.TKLHandler;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class SWorkoutDialog extends JDialog {
	
	public int count=0;	
	public JTable upperTable;
	public String[][] Data;
	public TKLHandler tklFile;
	public SWorkoutDialog()
	{
		initComponent();
	}
	public void initComponent()
	{
		//Location//
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		int x = (ge.getMaximumWindowBounds().width-this.getWidth())/2;
		int y = (ge.getMaximumWindowBounds().height-this.getHeight())/2;
		this.setLocation(x, y);
		this.setSize(800, 400);
		this.setResizable(false);
		this.setTitle("Simple Wokrout out ");
		this.setLayout(new GridLayout(2,1));
		
		////////////////Update Table////////////////		
			
		Data=GPSdata.flashdata;
		GPSDataTableModel dataTableModel = new GPSDataTableModel();
		upperTable = new JTable(dataTableModel);
		upperTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		JScrollPane dataScrollPane = new JScrollPane(upperTable);
		this.add(dataScrollPane);
		JButton GetSel = new JButton("Get Selected Workout");
		this.add(GetSel);
		GetSel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{				
				// getSelectedRow returns -1 when nothing is selected, so the lower bound skips the
				// request; the upper bound keeps the index within the rows of Data.
				if(upperTable.getSelectedRow()>=0&&upperTable.getSelectedRow()< Data.length)
				{
					MKT16040Func.setselwk(upperTable.getSelectedRow());
					MKT16040Func.GetSelectedWorkout();
														
				}
			}
		});
	}
	
	class GPSDataTableModel extends AbstractTableModel {
		
		private String[] columnNamesIsMetric = {"Workout", "Date", "Duration", "Distance(m)","Top Speed (Km/h)"};
		
		/**
		 * The copy is sized from Data when the model is constructed, and each row of Data needs at
		 * least five entries or the constructor throws ArrayIndexOutOfBoundsException.
		 */
		private Object[][] data = new Object[Data.length][ columnNamesIsMetric.length];
		
		public GPSDataTableModel() {
			for(int i=0; i<Data.length; i++)
			{
					data[i][0]=Data[i][0];
					data[i][1]=Data[i][1];
					data[i][2]=Data[i][2];
					data[i][3]=Data[i][3];
					data[i][4]=Data[i][4];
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
			// No cell can be edited from the table, so setValueAt runs only when it is called from
			// code.
			return false;
		}
		
		@Override
		public void setValueAt(Object value, int row, int col) {
			data[row][col] = value;
			fireTableCellUpdated(row, col);
		}
		

	} // The End of GPSDataTableModel class
}
