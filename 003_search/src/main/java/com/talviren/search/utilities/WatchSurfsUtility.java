/*
 * Reads surf sessions from a connected GPS watch through an SDK, turns them into Surf objects, and
 * checks or uploads those surfs against a web service. getAllSurfs registers a listener, starts
 * the SDK read and schedules a timer task that polls the SDK's transfer status text. When the
 * transfer completes, each raw session goes through watchSurfsForRawGPSData, which repairs
 * out-of-range GPS points through watchSurfWithSmoothedRawData, and then through
 * surfObjectsFromWatchSurfs; the resulting surfs are published to the listeners. The listener
 * list, the timer and the current status are shared between the calling thread and the timer
 * thread, and any event that ends a read clears every listener. determineSurfsToUploadViaSyncCheck
 * and uploadSurfToCloud are separate calls that work on those Surf objects.
 */
package com.talviren.search.utilities;

import com.gardenia.gpsmastersdk.data.GPSdata;
import com.gardenia.gpsmastersdk.data.RawData;
import com.gardenia.gpsmastersdk.data.RawDataRecord;
import com.gardenia.gpsmastersdk.data.RawHWaveRecord;
import com.talviren.search.constants.JSONMappingConstants;
import com.talviren.search.custom_objects.Surf;
import com.talviren.search.custom_objects.SurfRawGPSPoint;
import com.talviren.search.custom_objects.SurfRawWavePoint;
import com.talviren.search.custom_objects.SurfSyncRequestSummary;
import com.talviren.search.custom_objects.SurfSyncResponseSummary;
import com.talviren.search.custom_objects.WatchSurf;
import com.talviren.search.custom_objects.WatchSurfRawGPSPoint;
import com.talviren.search.custom_objects.WatchSurfRawWavePoint;
import com.talviren.search.helpers.DateHelper;
import com.talviren.search.helpers.MathHelper;
import com.talviren.search.web_service_objects.requests.WebServiceSyncRequest;
import com.talviren.search.web_service_objects.responses.WebServiceErrorResponse;
import com.talviren.search.web_service_objects.responses.WebServiceSurfPOSTResponse;
import com.talviren.search.web_service_objects.responses.WebServiceSyncResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

public class WatchSurfsUtility{
	/**
	 * Created once when the class loads; every caller of getSharedInstance shares this one
	 * instance.
	 */
	private static WatchSurfsUtility sharedInstance = new WatchSurfsUtility();
	public static WatchSurfsUtility getSharedInstance(){
		return sharedInstance;
	}

	/**
	 * Compared with >= against a duration in seconds, so a surf of exactly 60 seconds counts as
	 * above the threshold. Shorter surfs are still returned, only flagged.
	 */
	private static int MinimumSurfTimeThreshhold = 60; // 60 seconds
	
	
	/**
	 * Holds one timer per read. getAllSurfs cancels and replaces it, and the timer task cancels it
	 * once the read ends.
	 */
	private java.util.Timer watchSurfsTimer;
	private int timerFunctionRunTime = 0;
	/**
	 * The last status the timer task acted on. getAllSurfs resets it to null, and the task uses it
	 * so the found event is published only once per read.
	 */
	private WatchSurfsStatus currentWatchSurfsStatus;
	
	/**
	 * Enumeration of possible statuses encountered during the getting of all surfs from a watch.
	 */
	public static enum WatchSurfsStatus{
		WATCH_SURFS_IDLE,
		WATCH_SURFS_FINDING_SURFS_ON_WATCH,
		WATCH_SURFS_NO_SURFS_ON_WATCH,
		WATCH_SURFS_FOUND_SURFS_ON_WATCH,
		WATCH_SURFS_FAILED_UNKNOWN
	}
	
	
	/**
	 * A copy-on-write list lets publishWatchSurfsEvent iterate on the timer thread while
	 * getAllSurfs adds listeners from another thread.
	 */
	private java.util.List<WatchSurfsListener> watchSurfsListeners = new java.util.concurrent.CopyOnWriteArrayList<WatchSurfsListener>();
	/**
	 * Called on the timer thread, because every event is published from the timer task.
	 */
	public interface WatchSurfsListener{
		void onWatchSurfsEvent(WatchSurfsEvent eventObject);
	}
	
	/**
	 * Begin the task of extracting the surfs from connected watch.
	 * 
	 * @param listener Listener to receive events at varying stages of the process.
	 */
	public void getAllSurfs(WatchSurfsListener listener){
		// Added to any listeners already registered. A listener from an earlier read that never
		// received an ending event stays registered and also gets this read's events.
		this.addWatchSurfsListener(listener);
		
		// Starts the SDK read. Its results are not returned here; the timer task reads them later
		// from GPSdata.
		com.gardenia.gpsmastersdk.core.MKT16040Func.getAllWorkoutSaveInGPSdata();
		System.out.println("getAllSurfs: getAllWorkoutSaveInGPSdata");
		
		
		// Cancelling the previous timer keeps a second polling task from running alongside the new
		// one.
		if(this.watchSurfsTimer != null){
			this.watchSurfsTimer.cancel();
		}
		this.watchSurfsTimer = new java.util.Timer();
		// The first poll runs after 2000 ms, then one runs every 500 ms until the task cancels the
		// timer.
		this.watchSurfsTimer.schedule(new WatchSurfsTimerTask(), 2000, 500);
		
		// The reset lets this read publish its own found or no-data event even if the previous
		// read ended in the same state.
		this.currentWatchSurfsStatus = null;
	}
	
	/**
	 * Upload a given surf directly to the cloud service.
	 * @param surfToUpload Surf object, as created by this Utility in other functions.
	 * @return True if successfully uploaded, otherwise false.
	 */
	public boolean uploadSurfToCloud(Surf surfToUpload){
		// Starts false, so a null mapped response also returns false.
		boolean uploadSuccessful = false;
		
		try{
			// The surf is mapped to a JSON request, POSTed to the "surfs" endpoint through the
			// shared web-service helper, and the reply is mapped to either an error response or a
			// surf POST response.
			org.json.simple.JSONObject surfJSONRequest = JSONMappingUtility.mapRequestObjectToJSON(surfToUpload, JSONMappingConstants.JSONRequestMappingType.JSON_MAPPING_TYPE_SURF_REQUEST_OBJECT);
			Object surfResponseObject = JSONMappingUtility.mapJSONToResponseObject(WebServiceOperationsUtility.getSharedInstance().submitWebServicePOSTRequest(surfJSONRequest, null, "surfs", true), JSONMappingConstants.JSONResponseMappingType.JSON_MAPPING_TYPE_SURF_RESPONSE_OBJECT);
			if(surfResponseObject != null){
				if(surfResponseObject instanceof WebServiceErrorResponse){
					WebServiceErrorResponse errorResponse = (WebServiceErrorResponse)surfResponseObject;
					System.out.println("An error occurred during upload of surf. Code: " + errorResponse.code + ". Description: " + errorResponse.description);
					
					uploadSuccessful = false;
				}
				else if(surfResponseObject instanceof WebServiceSurfPOSTResponse){
					WebServiceSurfPOSTResponse surfUploadResponse = (WebServiceSurfPOSTResponse)surfResponseObject;
					// Success requires a non-null, non-empty server identifier, so an identifier
					// of "" counts as a failed upload.
					uploadSuccessful = (surfUploadResponse.serverIdentifier != null && !surfUploadResponse.serverIdentifier.equals("")); 
				}
				else{
					System.out.println("Unknown error occurred during surf upload");
					uploadSuccessful = false;
				}
			}
		}
		catch(Exception exception){
			// Any exception from mapping or the request is logged and reported as false rather
			// than thrown.
			System.out.println("An exception occurred during surf upload.");
			exception.printStackTrace();
			
			uploadSuccessful = false;
		}
		
		return uploadSuccessful; 
	}
	
	/**
	 * Determine which surfs from a given set should be uploaded using the listed operations for performing a sync.
	 * @param surfsToCheck List of surfs that require checking for a sync.
	 * @return Subset of the given surfs that should be uploaded to the cloud service.
	 */
	public java.util.List<Surf> determineSurfsToUploadViaSyncCheck(java.util.List<Surf> surfsToCheck){
		// Stays empty on an error response, an unknown response type or a null response. If an
		// exception occurs partway through, the method returns whatever was collected before it.
		java.util.List<Surf> surfsToUpload = new ArrayList<Surf>();
		
		WebServiceSyncRequest syncRequest = new WebServiceSyncRequest();
		// Each surf adds one summary holding its local and watch identifiers. This array is sent
		// as the POST body, passed as the second argument with null as the first.
		syncRequest.syncRequestSummaries = new org.json.simple.JSONArray();
		for(Surf surfToCheck : surfsToCheck){
			SurfSyncRequestSummary requestSummary = new SurfSyncRequestSummary();
			
			requestSummary.localID = surfToCheck.localIdentifier;
			requestSummary.watchSurfID = surfToCheck.watchSurfIdentifier;
			
			syncRequest.syncRequestSummaries.add(JSONMappingUtility.mapObjectToJSON(requestSummary, JSONMappingConstants.JSONObjectMappingType.JSON_MAPPING_TYPE_SYNC_REQUEST_SUMMARY_OBJECT));
		}

		try{
			org.json.simple.JSONArray syncJSONObject = syncRequest.syncRequestSummaries;
			// The summaries are POSTed to the "sync" endpoint, and the reply is mapped to an error
			// response or a sync response.
			Object syncResponseObject = JSONMappingUtility.mapJSONToResponseObject(WebServiceOperationsUtility.getSharedInstance().submitWebServicePOSTRequest(null, syncJSONObject, "sync", true), JSONMappingConstants.JSONResponseMappingType.JSON_MAPPING_TYPE_SYNC_RESPONSE_OBJECT);
			if(syncResponseObject != null){
				if(syncResponseObject instanceof WebServiceErrorResponse){
					WebServiceErrorResponse errorResponse = (WebServiceErrorResponse)syncResponseObject;
					System.out.println("An error occurred during sync check. Code: " + errorResponse.code + ". Description: " + errorResponse.description);
				}
				else if(syncResponseObject instanceof WebServiceSyncResponse){
					WebServiceSyncResponse syncCheckResponse = (WebServiceSyncResponse)syncResponseObject;

					java.util.List<SurfSyncResponseSummary> responseSummaries = new java.util.ArrayList<SurfSyncResponseSummary>();
					// Each entry is cast to a JSONObject; an entry of another type throws and is
					// handled by the catch below. Entries that do not map to a
					// SurfSyncResponseSummary are skipped.
					for(Object jsonObject : syncCheckResponse.syncResponseSummaries){
						Object translatedObject = JSONMappingUtility.mapJSONToObject(((org.json.simple.JSONObject)jsonObject).toJSONString(), JSONMappingConstants.JSONObjectMappingType.JSON_MAPPING_TYPE_SYNC_RESPONSE_SUMMARY_OBJECT);
						if(translatedObject instanceof SurfSyncResponseSummary){
							SurfSyncResponseSummary responseSummary = (SurfSyncResponseSummary)translatedObject;
							responseSummaries.add(responseSummary);
						}
					}

					// Finally, identify the correspondence between the initially submitted surf list and the requested surf list based on the Watch Surf ID and sync action.
					for(Surf surfToCheck : surfsToCheck){
						for(SurfSyncResponseSummary responseSummary : responseSummaries){
							if((responseSummary.watchSurfID != null)){
								if(responseSummary.watchSurfID.equals(surfToCheck.watchSurfIdentifier)){
									if(responseSummary.syncAction == SurfSyncResponseSummary.SyncAction.SYNC_ACTION_UPLOAD_REQUIRED){
										// A summary has been found with the same Watch identifier as a summary associated with the initially submitted surf list, and the sync action indicates that the surf requires upload to the cloud.
										surfsToUpload.add(surfToCheck);
										// Stops the inner loop, so a surf matched by two upload
										// summaries is added only once.
										break;
									}
								}
							}
						}
					}
				}
				else{
					System.out.println("Unknown error occurred during sync check");
				}
			}
		}
		catch(Exception exception){
			System.out.println("An exception occurred during sync check.");
			exception.printStackTrace();
		}

		return surfsToUpload;
	}
	
	/**
	 * Builds a WatchSurf with one GPS point per raw record, in record order. In-range points are
	 * kept as they are, and each run of out-of-range points is replaced with computed coordinates.
	 * Returns null when a run cannot be filled, for example when no record has valid coordinates.
	 */
	private WatchSurf watchSurfWithSmoothedRawData(RawData originalRawData){
		WatchSurf watchSurf = new WatchSurf();
		
		// Valid points are added here in scan order during the first pass; filled-in points are
		// appended after them in the second pass. Because appends go to the end, the new-list
		// indices recorded for valid points keep pointing at the same entries.
		List<WatchSurfRawGPSPoint> validGPSPoints = new ArrayList<WatchSurfRawGPSPoint>();
		// Each inner list is one run of consecutive out-of-range points.
		List<List<WatchSurfRawGPSPoint>> invalidGPSPointArrays = new ArrayList<List<WatchSurfRawGPSPoint>>();
		
		// The original index of the last valid point before the current run, or -1 when there is
		// none.
		int previousValidDataPoint = -1;
		List<WatchSurfRawGPSPoint> invalidGPSPointsRun = new ArrayList<WatchSurfRawGPSPoint>();

		for(int i = 0; i < originalRawData.getRawData().size(); i++){
			boolean validDataPoint = true;
			RawDataRecord dataPoint = originalRawData.getRawData().get(i);
			
			WatchSurfRawGPSPoint rawGPSPoint = new WatchSurfRawGPSPoint();
			rawGPSPoint.index = i;
			// The time is the session date followed by the record's time, joined by a space.
			rawGPSPoint.time = originalRawData.getDate() + " " + dataPoint.getTime();
			
			if(i == 0){
				// Taken from the first record whether or not it is valid. watchSurfsForRawGPSData
				// later overwrites it with the session start time.
				watchSurf.startDateTime = rawGPSPoint.time;
			}
			
			// Replacing commas with dots lets text such as "-33,86" parse as -33.86. Text that is
			// not numeric makes Float.valueOf throw; the exception reaches the timer task, which
			// publishes WATCH_SURFS_FAILED_UNKNOWN.
			String localisedDataPointLatitude = dataPoint.getLatitude().replaceAll(",", ".");
			String localisedDataPointLongitude = dataPoint.getLongitude().replaceAll(",", ".");
			// A latitude beyond ±90 or a longitude beyond ±180 marks the point invalid, and its
			// coordinates are left unset.
			if((Math.abs(Float.valueOf(localisedDataPointLatitude)) > 90) || (Math.abs(Float.valueOf(localisedDataPointLongitude)) > 180)){
				validDataPoint = false;
			}
			else{
				rawGPSPoint.latitude = localisedDataPointLatitude;
				rawGPSPoint.longitude = localisedDataPointLongitude;
			}
			
			// The display location comes from the first valid point only: absolute values rounded
			// to two places, with localised compass text. For example, -33.86, 151.21 gives
			// "33.86&deg; <south text>, 151.21&deg; <east text>". "&deg;" is an HTML entity.
			if(validDataPoint && ((watchSurf.defaultLocation == null) || watchSurf.defaultLocation.equals(""))){
				String latitudeDirection = Float.valueOf(localisedDataPointLatitude) < 0 ? LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationCompassPointSouthText") : LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationCompassPointNorthText");
				String longitudeDirection = Float.valueOf(localisedDataPointLongitude) < 0 ? LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationCompassPointWestText") : LocalisationUtility.getSharedInstance().getLocalisedVersionOfString("LocalisationCompassPointEastText");
				BigDecimal roundedLatitude = MathHelper.round(Math.abs(Float.valueOf(localisedDataPointLatitude)), 2);
				BigDecimal roundedLongitude = MathHelper.round(Math.abs(Float.valueOf(localisedDataPointLongitude)), 2);

				watchSurf.defaultLocation = roundedLatitude + "&deg; " + latitudeDirection + ", " + roundedLongitude + "&deg; " + longitudeDirection;
			}
			
			if(validDataPoint){
				validGPSPoints.add(rawGPSPoint);
				
				// A valid point closes any open run of invalid points.
				if(!invalidGPSPointsRun.isEmpty()){
					// Update each invalid data point with information pertaining to the following valid data point in order to calculate the summary of the invalid run.
					for(WatchSurfRawGPSPoint invalidGPSPoint : invalidGPSPointsRun){
						// The new index is size - 1 because this valid point was just appended.
						// Example: record 0 valid, records 1 and 2 invalid, record 3 valid gives
						// the run [1, 2] a next original index of 3 and a next new index of 1.
						invalidGPSPoint.nextValidOriginalIndex = rawGPSPoint.index;
						invalidGPSPoint.nextValidNewIndex = validGPSPoints.size() - 1;
					}

					invalidGPSPointArrays.add(invalidGPSPointsRun);
					invalidGPSPointsRun = new ArrayList<WatchSurfRawGPSPoint>();
					
					// Cleared so the next run records its own previous valid index.
					previousValidDataPoint = -1;
				}
			}
			else{
				// It is important to maintain a record of the previous known valid data point index from the original data for smoothing later on in the process.
				if(!invalidGPSPointsRun.isEmpty()){
					// Later points in a run reuse the previous valid index recorded by the run's
					// first point.
					rawGPSPoint.previousValidOriginalIndex = previousValidDataPoint;
				}
				else{
					// The first point of a run directly follows a valid point, so that point's
					// index is this index minus 1. A run starting at record 0 gets -1, which later
					// marks it as a start run.
					previousValidDataPoint = rawGPSPoint.index - 1;
					rawGPSPoint.previousValidOriginalIndex = previousValidDataPoint;
				}

				// It is also important to assign the data point index in the new array, corresponding to the previous valid data point, for the smoothing algorithm later on.
				rawGPSPoint.previousValidNewIndex = validGPSPoints.size() - 1;

				invalidGPSPointsRun.add(rawGPSPoint);
				
				// A run that reaches the last record is closed here, and the scan never sets its
				// next-valid fields.
				if(i == (originalRawData.getRawData().size() - 1)){
					invalidGPSPointArrays.add(invalidGPSPointsRun);
					invalidGPSPointsRun = new ArrayList<WatchSurfRawGPSPoint>();
					
					previousValidDataPoint = -1;
				}
			}
		}		
		
		// Run through the remaining invalid GPS points to determine the movement trends and assign corresponding coordinates for each.
		boolean surfHasAtLeastOneValidPoint = true;
		// Second pass. Each run takes its boundary indices from its first point, since every point
		// in the run shares them.
		for(List<WatchSurfRawGPSPoint> invalidGPSPointsRunInArrays : invalidGPSPointArrays){
			int numberOfPointsInRun = invalidGPSPointsRunInArrays.size();
			
			final int previousValidPointIndexInOriginalArray = invalidGPSPointsRunInArrays.get(0).previousValidOriginalIndex;
			final int nextValidPointIndexInOriginalArray = invalidGPSPointsRunInArrays.get(0).nextValidOriginalIndex;
			final int previousValidPointIndexInNewArray = invalidGPSPointsRunInArrays.get(0).previousValidNewIndex;
			final int nextValidPointIndexInNewArray = invalidGPSPointsRunInArrays.get(0).nextValidNewIndex;
			
			// -1 means no valid point precedes the run; this also covers data in which no record
			// is valid.
			if(previousValidPointIndexInOriginalArray == -1){
				// Invalid points at the start of the data set.
				// Assign all invalid points a similar location to the next known valid point in the data set.

				if(validGPSPoints.size() > nextValidPointIndexInNewArray){
					// Each point in the run becomes a new point with its own index and time and
					// the next valid point's coordinates.
					WatchSurfRawGPSPoint nextValidPoint = validGPSPoints.get(nextValidPointIndexInNewArray);

					for(WatchSurfRawGPSPoint invalidStartPoint : invalidGPSPointsRunInArrays){
						WatchSurfRawGPSPoint newStartPoint = new WatchSurfRawGPSPoint();
						newStartPoint.index = invalidStartPoint.index;
						newStartPoint.time = invalidStartPoint.time;
						newStartPoint.latitude = nextValidPoint.latitude;
						newStartPoint.longitude = nextValidPoint.longitude;

						validGPSPoints.add(newStartPoint);
					}
				}
				else{
					// A run that cannot be filled drops the whole surf, because the method then
					// returns null.
					surfHasAtLeastOneValidPoint = false; 
				}
			}
			else if(nextValidPointIndexInOriginalArray == 0){
				// Invalid points at the end of the data set.
				// Assign all invalid points a location identical to the previous known valid point in the data set.
				
				if(validGPSPoints.size() > previousValidPointIndexInNewArray){
					// A middle run starts after a valid point, so its next valid original index is
					// at least 2. A value of 0 therefore marks a run the scan closed at the last
					// record. Each point in that run copies the previous valid point's
					// coordinates.
					WatchSurfRawGPSPoint previousValidPoint = validGPSPoints.get(previousValidPointIndexInNewArray);

					for(WatchSurfRawGPSPoint invalidEndPoint : invalidGPSPointsRunInArrays){
						WatchSurfRawGPSPoint newEndPoint = new WatchSurfRawGPSPoint();						
						newEndPoint.index = invalidEndPoint.index;
						newEndPoint.time = invalidEndPoint.time;
						newEndPoint.latitude = previousValidPoint.latitude;
						newEndPoint.longitude = previousValidPoint.longitude;
						
						validGPSPoints.add(newEndPoint);
					}
				}
				else{
					surfHasAtLeastOneValidPoint = false; 
				}
			}
			else{
				// Invalid points in the middle of the data set.
				// Assign to each invalid data point, coordinates which are representative of the trend between the previous and next known valid points in the data set.				
				if((validGPSPoints.size() > nextValidPointIndexInNewArray) && (validGPSPoints.size() > previousValidPointIndexInNewArray)){
					WatchSurfRawGPSPoint previousValidPoint = validGPSPoints.get(previousValidPointIndexInNewArray);
					WatchSurfRawGPSPoint nextValidPoint = validGPSPoints.get(nextValidPointIndexInNewArray);
					
					// Linear interpolation: the gap is split into run length + 1 equal steps.
					// Example: previous 10.0, next 10.4 and a run of 3 give a step of 0.1 and
					// points at 10.1, 10.2 and 10.3.
					Double differenceInLatitude = Double.valueOf(nextValidPoint.latitude) - Double.valueOf(previousValidPoint.latitude);
					Double differenceInLongitude = Double.valueOf(nextValidPoint.longitude) - Double.valueOf(previousValidPoint.longitude);
					
					Double individualLatitudeDifference = differenceInLatitude / (numberOfPointsInRun + 1);
					Double individualLongitudeDifference = differenceInLongitude / (numberOfPointsInRun + 1);
					
					for(WatchSurfRawGPSPoint invalidGPSPoint : invalidGPSPointsRunInArrays){
						WatchSurfRawGPSPoint averagedValidGPSPoint = new WatchSurfRawGPSPoint();
						averagedValidGPSPoint.time = invalidGPSPoint.time;
						averagedValidGPSPoint.index = invalidGPSPoint.index;
						
						// The point's position within its run, counted from 1.
						final int differenceMultiplier = invalidGPSPointsRunInArrays.indexOf(invalidGPSPoint) + 1;
						
						final Double averagedLatitude = Double.valueOf(previousValidPoint.latitude) + (individualLatitudeDifference * differenceMultiplier);
						final Double averagedLongitude = Double.valueOf(previousValidPoint.longitude) + (individualLongitudeDifference * differenceMultiplier);
						
						// Stored as the Double's string form, which can carry more digits than the
						// source text.
						averagedValidGPSPoint.latitude = "" + averagedLatitude;
						averagedValidGPSPoint.longitude = "" + averagedLongitude;
						
						validGPSPoints.add(averagedValidGPSPoint);
					}
				}
				else{
					surfHasAtLeastOneValidPoint = false; 
				}				
			}
		}
		
		// A null result makes watchSurfsForRawGPSData skip this session.
		if(!surfHasAtLeastOneValidPoint){
			watchSurf = null;
		}
		else{
			// Sort the valid GPS points based on their index value. Sorting should only apply to invalid GPS points, and corrected versions thereof.
			Collections.sort(validGPSPoints, new RawDataPointComparator());
			
			// After sorting, the list again follows original record order, with one point per
			// record, either valid or filled.
			watchSurf.rawData = validGPSPoints;
			watchSurf.localID = this.generatedLocalIdentifierForWatchSurfData(validGPSPoints);
			// The end time is the time of the last record.
			watchSurf.endDateTime = validGPSPoints.get(validGPSPoints.size() - 1).time;
			
			watchSurf.rawWavePoints = new ArrayList<WatchSurfRawWavePoint>();
			// Without wave data the list stays empty rather than null, so
			// surfObjectsFromWatchSurfs can iterate it.
			if(originalRawData.getWaveHappenData() != null){
				for(RawHWaveRecord waveRecord : originalRawData.getWaveHappenData()){
					WatchSurfRawWavePoint wavePoint = new WatchSurfRawWavePoint();
					
					wavePoint.startPoint = waveRecord.getStart();
					wavePoint.endPoint = waveRecord.getEnd();
					// Distance and speed are parsed as double and then narrowed to float.
					wavePoint.distance = Double.valueOf(waveRecord.getDistance()).floatValue();
					wavePoint.maximumSpeed = Double.valueOf(waveRecord.getSpeed()).floatValue();
					
					watchSurf.rawWavePoints.add(wavePoint);
				}
			}
		}
		
		return watchSurf;
	}
	
	/**
	 * Orders points by original record index, ascending. Indices are non-negative list positions,
	 * so the subtraction cannot overflow.
	 */
	private class RawDataPointComparator implements Comparator<WatchSurfRawGPSPoint>{
		public int compare(WatchSurfRawGPSPoint point1, WatchSurfRawGPSPoint point2){
			return point1.index - point2.index;
		}
	}
	
	/**
	 * Builds the identifier from the current seconds since the epoch followed by the point's
	 * latitude and longitude digits, with dots and minus signs removed. Example: latitude "-33.5"
	 * and longitude "151.25" append "33515125".
	 */
	private String generatedLocalIdentifierForWatchSurfData(List<WatchSurfRawGPSPoint> rawDataRecords){
		long unixTimestamp = System.currentTimeMillis() / 1000L;
		String localIdentifier = "" + unixTimestamp;
		
		int dataPointRecordIndex = 0;
		WatchSurfRawGPSPoint dataPointRecord;
		// Every point from the smoothing step has both coordinates set, so the loop stops at the
		// first record.
		do{
			dataPointRecord = rawDataRecords.get(dataPointRecordIndex);
		} while ((dataPointRecord.latitude == null) || (dataPointRecord.longitude == null)); 
		
		String latitude = dataPointRecord.latitude.replace(".", "");
		latitude = latitude.replace("-", "");
		
		String longitude = dataPointRecord.longitude.replace(".", "");
		longitude = longitude.replace("-", "");
		
		localIdentifier += latitude + longitude;
		
		return localIdentifier;
	}
	
	/**
	 * Produces one Surf per WatchSurf, in the same order, whatever the duration.
	 */
	private List<Surf> surfObjectsFromWatchSurfs(List<WatchSurf> watchSurfs){
		List<Surf> surfs = new ArrayList<Surf>();
		
		for(WatchSurf watchSurf : watchSurfs){
			// Example: a duration of 59.5 gives false and 60 gives true.
			boolean surfIsAboveMinimumThreshhold = watchSurf.totalDuration >= WatchSurfsUtility.MinimumSurfTimeThreshhold;
			
			Surf surfObject = new Surf();
			
			surfObject.isAboveMinimumThreshhold = surfIsAboveMinimumThreshhold;
			surfObject.watchSurfIdentifier = watchSurf.watchSurfID;
			surfObject.localIdentifier = watchSurf.localID;
			surfObject.isActivity = watchSurf.isActivity;
			surfObject.startDate = watchSurf.startDateTime;
			surfObject.endDate = watchSurf.endDateTime;
			surfObject.utcOffset = watchSurf.utcOffset;
			surfObject.locationDisplayName = watchSurf.defaultLocation;
			surfObject.waveCountValue = watchSurf.waveCount;
			surfObject.topSpeedValue = watchSurf.topSpeed;
			surfObject.totalDistanceValue = watchSurf.totalDistance;
			
			surfObject.hasOverriddenWeather = false;
			
			// Both privacy settings are copied from the logged-in user onto every surf.
			surfObject.locationPrivacy = LoginUtility.getSharedInstance().loggedInUser.locationPrivacy;
			surfObject.visibilityPrivacy = LoginUtility.getSharedInstance().loggedInUser.surfPrivacy;

			surfObject.rawDataPoints = new org.json.simple.JSONArray();
			// Each GPS point becomes a JSON object in the surf's raw data array, keeping its
			// original record index.
			for(WatchSurfRawGPSPoint rawGPSPoint : watchSurf.rawData){
				SurfRawGPSPoint surfGPSPoint = new SurfRawGPSPoint();
				
				surfGPSPoint.index = rawGPSPoint.index;
				surfGPSPoint.dateTime = rawGPSPoint.time;
				surfGPSPoint.latitude = rawGPSPoint.latitude;
				surfGPSPoint.longitude = rawGPSPoint.longitude;
				
				surfObject.rawDataPoints.add(JSONMappingUtility.mapObjectToJSON(surfGPSPoint, JSONMappingConstants.JSONObjectMappingType.JSON_MAPPING_TYPE_RAW_DATA_POINT_OBJECT));
			}
			
			surfObject.rawWavePoints = new org.json.simple.JSONArray();
			for(WatchSurfRawWavePoint rawWavePoint : watchSurf.rawWavePoints){
				SurfRawWavePoint surfWavePoint = new SurfRawWavePoint();
				
				surfWavePoint.startPoint = rawWavePoint.startPoint;
				surfWavePoint.endPoint = rawWavePoint.endPoint;
				surfWavePoint.distance = rawWavePoint.distance;
				surfWavePoint.maximumSpeed = rawWavePoint.maximumSpeed;
				
				surfObject.rawWavePoints.add(JSONMappingUtility.mapObjectToJSON(surfWavePoint, JSONMappingConstants.JSONObjectMappingType.JSON_MAPPING_TYPE_RAW_WAVE_POINT_OBJECT));
			}
			
			surfs.add(surfObject);
		}
		
		return surfs;
	}
	
	/**
	 * Sessions with no usable GPS points are skipped, so the result can be shorter than the input.
	 */
	private List<WatchSurf> watchSurfsForRawGPSData(List<RawData> rawSurfs){
		List<WatchSurf> watchSurfs = new ArrayList<WatchSurf>();
		
		for(RawData rawData : rawSurfs){
			// The Watch Surf object needs to be reconfigured in order to account for invalid GPS points in the set, as well as to remove missing data points.
			WatchSurf translatedWatchSurf = this.watchSurfWithSmoothedRawData(rawData);
			if(translatedWatchSurf == null){
				// No usable GPS points in this surf.
				continue;
			}
			
			// The position in rawSurfs, found with indexOf, so skipped sessions still count toward
			// later positions.
			translatedWatchSurf.watchSurfIndex = rawSurfs.indexOf(rawData);

			translatedWatchSurf.watchSurfID = rawData.getLocalId();
			// Replaces the start time taken from the first GPS record with the session's own date
			// and start time.
			translatedWatchSurf.startDateTime = rawData.getDate() + " " + rawData.getStartTime();
			translatedWatchSurf.isActivity = rawData.getIsTrack();
			
			System.out.println("Surf Data, isActivity: " + (rawData.getIsTrack() ? "YES" : "NO") + 
						   			", Surf type: " + Long.toHexString(rawData.getType()) +
						   			", Surf type1: " + Long.toHexString(rawData.getType1()) +
						   			", Surf type2: " + Long.toHexString(rawData.getType2()) +
						   			", Surf type3: " + Long.toHexString(rawData.getType3())
						   			);
			
			// The raw UTC offset is divided by 10.
			translatedWatchSurf.utcOffset = rawData.getUtcOffset() / 10;
			// Trims the text, drops its last four characters and parses the rest. For example
			// "12.5" followed by a four-character suffix gives 12.5. Text shorter than four
			// characters throws, and the timer task reports that as a failure event.
			translatedWatchSurf.topSpeed = Float.valueOf(rawData.getTopSpeed().trim().substring(0, rawData.getTopSpeed().trim().length() - 4));
			// Trims the text, drops its last two characters, parses the rest and multiplies by
			// 1000. For example "1.25" followed by a two-character suffix gives 1250.
			translatedWatchSurf.totalDistance = Float.valueOf(rawData.getDistance().trim().substring(0, rawData.getDistance().trim().length() - 2)) * 1000;
			translatedWatchSurf.waveCount = rawData.getNumberOfWave();
			// The duration text is converted to seconds and later compared with
			// MinimumSurfTimeThreshhold.
			translatedWatchSurf.totalDuration = Float.valueOf(DateHelper.secondsFromHoursMinutesSecondsString(rawData.getDuration()));
			
			watchSurfs.add(translatedWatchSurf);
		}
		
		return watchSurfs;
	}

	/**
	 * Runs on the timer's background thread, so every listener call happens there.
	 */
	private class WatchSurfsTimerTask extends TimerTask{
		public void run(){
			try{
				// Branches on exact matches of the SDK's transfer status text.
				String transferText = GPSdata.transferText.getText();
				if(transferText.equals("Data Transfering") || transferText.equals("Read Settings is completed!")){
					System.out.println("WatchSurfsTimerTask: Data Transfering");
					
					// Publishes a progress event on each poll during the transfer; it does not end
					// listening.
					publishWatchSurfsEvent(new WatchSurfsEvent(WatchSurfsStatus.WATCH_SURFS_FINDING_SURFS_ON_WATCH, null, GPSdata.transferProgressBar.getPercentComplete(), null), false);
					currentWatchSurfsStatus = WatchSurfsStatus.WATCH_SURFS_FINDING_SURFS_ON_WATCH;
				}
				else if(transferText.equals("Transfer completed")){
					System.out.println("WatchSurfsTimerTask: Transfer completed");
					// The guard keeps a second found event from being published if another poll
					// runs before the cancel takes effect.
					if(currentWatchSurfsStatus != WatchSurfsStatus.WATCH_SURFS_FOUND_SURFS_ON_WATCH){
						System.out.println("WatchSurfsTimerTask, publishWatchSurfsEvent: WATCH_SURFS_FOUND_SURFS_ON_WATCH, current status: " + currentWatchSurfsStatus);
						java.util.List<RawData> rawWatchSurfs = GPSdata.rawData;
						java.util.List<WatchSurf> watchSurfs = watchSurfsForRawGPSData(rawWatchSurfs);
						
						// The final event carries the converted surfs and a progress of 0.0, and
						// it clears the listeners.
						publishWatchSurfsEvent(new WatchSurfsEvent(WatchSurfsStatus.WATCH_SURFS_FOUND_SURFS_ON_WATCH, surfObjectsFromWatchSurfs(watchSurfs), 0.0, null), true);
					}
					
					currentWatchSurfsStatus = WatchSurfsStatus.WATCH_SURFS_FOUND_SURFS_ON_WATCH;
					// Cancelling stops later polls; the poll already running finishes normally.
					watchSurfsTimer.cancel();
				}
				else if(transferText.equals("No Data in watch")){
					System.out.println("WatchSurfsTimerTask: No Data in watch");
					
					// Publishes the no-data event once and then cancels the timer.
					if(currentWatchSurfsStatus != WatchSurfsStatus.WATCH_SURFS_NO_SURFS_ON_WATCH){
						// No surfs were found given the current watch status.
						publishWatchSurfsEvent(new WatchSurfsEvent(WatchSurfsStatus.WATCH_SURFS_NO_SURFS_ON_WATCH, null, 0.0, null), true);
						
						watchSurfsTimer.cancel();
					}
				}
				else{
					// Any other text publishes nothing, and polling continues.
					System.out.println("WatchSurfsTimerTask: Unknown status");
				}

				// Cleared after every poll, on both the normal path and the exception path.
				GPSdata.changed = false;
			}
			catch(Exception exception){
				exception.printStackTrace();

				// Any exception in a poll publishes a failure event carrying the exception, clears
				// the listeners, sets the status to idle and stops polling.
				publishWatchSurfsEvent(new WatchSurfsEvent(WatchSurfsStatus.WATCH_SURFS_FAILED_UNKNOWN, null, 0.0, exception), true);
				
				currentWatchSurfsStatus = WatchSurfsStatus.WATCH_SURFS_IDLE;
				GPSdata.changed = false;
				watchSurfsTimer.cancel();
			}
		}
	}
	
	/**
	 * Surfs are set only for the found event and the exception only for the failure event.
	 * Progress is the percentage only during the transfer and 0.0 for every other status.
	 */
	public class WatchSurfsEvent{
		public WatchSurfsStatus watchSurfsStatus;
		public java.util.List<Surf> watchSurfs;
		public Double readProgress;
		public Exception thrownException;

		public WatchSurfsEvent(WatchSurfsStatus status, java.util.List<Surf> surfs, Double progress, Exception exception){
			this.watchSurfsStatus = status;
			this.watchSurfs = surfs;
			this.readProgress = progress;
			this.thrownException = exception;
		}
	}
	
	private void addWatchSurfsListener(WatchSurfsListener listener){
		this.watchSurfsListeners.add(listener);
	}
	
	private void removeAllWatchSurfsListeners(){
		// The list is replaced rather than cleared, so a publish loop already iterating the old
		// list is unaffected.
		this.watchSurfsListeners = new java.util.concurrent.CopyOnWriteArrayList<WatchSurfsListener>();
	}
	
	/**
	 * Calls the listeners in registration order on the current thread, which is the timer thread.
	 */
	private void publishWatchSurfsEvent(WatchSurfsEvent event, boolean shouldEndListening){
		for(WatchSurfsListener listener : watchSurfsListeners){
			listener.onWatchSurfsEvent(event);
		}
		
		// Clearing after a final event means the next getAllSurfs starts with only the listener it
		// registers.
		if(shouldEndListening){
			this.removeAllWatchSurfsListeners();
		}
	}
}
