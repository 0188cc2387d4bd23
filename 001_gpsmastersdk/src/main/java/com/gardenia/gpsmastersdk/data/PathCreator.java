/*
 * Writes a path of points to a .pth file in a fixed binary layout: a 48-byte header, a 16-byte
 * general block, a 64-byte UTF-16LE name and 48 bytes per point. createPathStream builds the whole
 * file in memory and writes it only after every point is encoded. createPathByTrackPoints turns
 * track points into PthPoint records and passes them on. Both return false on failure instead of
 * throwing.
 */
package com.gardenia.gpsmastersdk.data;

import com.gardenia.gpsmastersdk.tklcontrol.TKLTrackPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.Charsets;

public class PathCreator
{
	private String filename;
	private String destination;
	private boolean isPathLibrary;
	
	public PathCreator(boolean isPathLibrary, String destination, String filename)
	{
		this.filename = filename;
		this.isPathLibrary = isPathLibrary;
		
		if (destination == null)
		{
			// Directory and name are joined without a separator, so the directory must end with
			// one: "C:\\" and "run" give "C:\\run.pth".
			this.destination = GPSdata.pathlibrary + filename + ".pth";
		}
		else
		{
			this.destination = destination + filename + ".pth";
		}
	}
	
	public String getDestinationPath()
	{
		return destination;
	}
	
	public boolean createPathStream(ArrayList<PthPoint> points)
	{
		int numberOfPoinsts = 0;
		int totalFileSize = 0;
		ByteArrayOutputStream bout;

		numberOfPoinsts = points.size();
		// Sets only the buffer's starting capacity: 128 bytes of fixed blocks plus 48 per point,
		// so 10 points give 608.
		totalFileSize = 48 + 16 + 64 + numberOfPoinsts * (32 + 16);
		bout = new ByteArrayOutputStream(totalFileSize);
		
		try
		{
        	/******** HEADER ********/
			// Fill header
			String header = GPSdata.PATHHeader;
			
			// Write header, size must be 48 bytes
			bout.write(header.getBytes());
			// Pads with zeros using the character count, which equals the byte count for this
			// ASCII header: 24 characters plus 24 zeros.
			bout.write(new byte[48-header.length()]);
        
			/******** GENERAL ********/
			// Write general information
			bout.write((byte) numberOfPoinsts);
			// With the count byte above, these 3 zeros, the 64 and 11 more zeros make the 16-byte
			// general block. The count keeps only its low 8 bits, so 300 points would be recorded
			// as 44.
			bout.write(new byte[3]);
			bout.write(64); // Path name length (0x40)
			bout.write(new byte[11]);
			
			// Fill name
			if (filename.getBytes(Charsets.UTF_16LE).length >= 64)
			{
				// Names of 32 or more UTF-16 characters are cut to their first 64 bytes. Shorter
				// names are padded with zeros, e.g. "Morning" takes 14 bytes plus 50 zeros.
				bout.write(filename.getBytes(Charsets.UTF_16LE), 0, 64);
			}
			else
			{
				bout.write(filename.getBytes(Charsets.UTF_16LE));
				bout.write(new byte[64 - filename.getBytes(Charsets.UTF_16LE).length]);
			}
			
			/******** POINTS ********/
			for (int pIndex = 0; pIndex < numberOfPoinsts; pIndex++)
			{
				PthPoint lpoint = points.get(pIndex);

				// Latitude
				int lLatitute_int = (int) (lpoint.getLatitude() * 1E7);
				// The coordinate is scaled by 1E7, truncated toward zero and stored little-endian,
				// so 22.5 becomes 225000000. A value of ±180 gives ±1800000000, which still fits
				// in an int.
				byte[] lLatitute_n = integerToByteArray(lLatitute_int, 4);
				bout.write(lLatitute_n);

				// Longitude
				int lLongitute_int = (int) (lpoint.getLongitude() * 1E7);
				byte[] lLongitute_n = integerToByteArray(lLongitute_int, 4);
				bout.write(lLongitute_n);

				// Date time
				bout.write(lpoint.getYear());
				// Each date field, starting with the year above, takes one byte, six in all.
				bout.write(lpoint.getMonth());
				bout.write(lpoint.getDay());
				bout.write(lpoint.getHour());
				bout.write(lpoint.getMinute());
				bout.write(lpoint.getSecond());

				// Point name
				String pName = lpoint.getName();
				// Point names get 20 bytes, so at most 10 UTF-16 characters: "Waypt01" uses 14
				// bytes plus 6 zeros. With the 14 zero bytes after it, each point totals
				// 4+4+6+20+14 = 48 bytes, which matches the size estimate.
				if (pName.getBytes(Charsets.UTF_16LE).length >= 20)
				{
					bout.write(pName.getBytes(Charsets.UTF_16LE), 0, 20);
				}
				else
				{
					bout.write(pName.getBytes(Charsets.UTF_16LE));
					bout.write(new byte[20-pName.getBytes(Charsets.UTF_16LE).length]);
				}
				
				// Fill footer
				bout.write(new byte[14]);
			}
		}
		catch (Exception ex)
		{
			// All writes so far went to the in-memory stream, so this catch is reached before any
			// file is touched.
			ex.printStackTrace();
			return false;
		}
		
		try
		{
			if (isPathLibrary)
			{
				File pathlibFile = new File(GPSdata.pathlibrary);
				if (!pathlibFile.exists())
				{
					// The library folder is created only for library paths, but the file is
					// written to destination either way.
					pathlibFile.mkdirs();
				}
			}
			
			// try-with-resources closes the stream even if the write fails. The failure then
			// reaches the catch below and the method returns false.
			try (FileOutputStream fos = new FileOutputStream(destination))
			{
				fos.write(bout.toByteArray());
			}
			return true;
		}
		catch (Exception ex)
		{
			Logger.getLogger(PathCreator.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}
	
	public boolean createPathByTrackPoints(ArrayList<TKLTrackPoint> trackpoints)
	{
		ArrayList<PthPoint> pthpoints = new ArrayList<PthPoint>();
		Calendar tempCal = Calendar.getInstance();
		
		int i = 1;
		// Names run Waypt01, Waypt02 and so on. %02d only sets a minimum width, so the hundredth
		// point is Waypt100.
		for (TKLTrackPoint tPoint : trackpoints)
		{
			// Adds the raw offset of the zone captured in GPSdata, with no daylight-saving part,
			// before a calendar in the JVM default zone splits the time into fields. The year is
			// stored minus 2000 and the month counts from 1.
			tempCal.setTimeInMillis(tPoint.getDateTime() + GPSdata.defaultTimeZone.getRawOffset());
			pthpoints.add(new PthPoint((byte) (tempCal.get(Calendar.YEAR) - 2000), (byte) (tempCal.get(Calendar.MONTH) + 1),
										(byte) tempCal.get(Calendar.DAY_OF_MONTH), (byte) tempCal.get(Calendar.HOUR_OF_DAY),
										(byte) tempCal.get(Calendar.MINUTE), (byte) tempCal.get(Calendar.SECOND),
										tPoint.getLongitude(), tPoint.getLatitude(), String.format("Waypt%02d", i++)));
		}
		
		return createPathStream(pthpoints);
	}
			
	private static byte[] integerToByteArray(int s, int size)
	{
		byte[] bytes = new byte[size];

		for (int i=0; i < size; i++)
		{
			// Writes the least significant byte first: 258 with size 4 gives {2, 1, 0, 0}, and -1
			// gives four bytes of 0xFF.
			bytes[i] = (byte) ((s >> (i*8))&0xFF) ;
		}

		return bytes;
	}
}
