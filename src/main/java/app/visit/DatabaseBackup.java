/*
 * Restores places, visits and daily visits from a JSON backup file into the location database. The
 * three converters map each entity to and from a JSONObject: coordinates and durations are written
 * as strings and parsed back with Float.parseFloat, and dates are stored as epoch milliseconds.
 * restore reads the whole file into one JSONObject holding the arrays "places", "visits" and
 * "dailyVisits", decodes each array through JsonListCodec.ListReader with the matching converter,
 * and inserts the rows.
 */
package app.visit;

import android.content.Context;

import app.database.DatabaseHelper;
import app.json.JsonEntityConverter;
import app.json.JsonListCodec;
import app.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseBackup
{
    static class PlaceConverter
        implements JsonEntityConverter<Place>
    {

        @Override
        public Place fromJson(JSONObject jsonObject) throws JSONException
        {
            // Every key read here is required. getString and getLong throw JSONException when a
            // key is missing.
            String id = jsonObject.getString("id");
            float centerLatitude = Float.parseFloat(
                    jsonObject.getString("centerLat"));

            float centerLongitude = Float.parseFloat(
                    jsonObject.getString("centerLng"));
            float minLatitude = Float.parseFloat(
                    jsonObject.getString("minLat"));
            float minLongitude = Float.parseFloat(
                    jsonObject.getString("minLng"));
            float maxLatitude = Float.parseFloat(
                    jsonObject.getString("maxLat"));
            float maxLongitude = Float.parseFloat(
                    jsonObject.getString("maxLng"));
            // lastUpdated is read back as epoch milliseconds, matching the getTime() value written
            // by toJson.
            Date lastUpdated = new Date(jsonObject.getLong("lastUpdated"));
            return new Place(id, centerLatitude, centerLongitude, minLatitude,
                    minLongitude, maxLatitude,
                    maxLongitude, lastUpdated);
        }

        @Override
        public JSONObject toJson(Place item) throws JSONException
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", item.getId());
            // Floats are written as strings through String.valueOf. Float.parseFloat reads such a
            // string back to the same float value, so coordinates survive a round trip.
            jsonObject.put("centerLat",
                    String.valueOf(item.getCenterLatitude()));
            jsonObject.put("centerLng",
                    String.valueOf(item.getCenterLongitude()));
            jsonObject.put("minLat", String.valueOf(item.getMinLatitude()));
            jsonObject.put("minLng", String.valueOf(item.getMinLongitude()));
            jsonObject.put("maxLat", String.valueOf(item.getMaxLatitude()));
            jsonObject.put("maxLng", String.valueOf(item.getMaxLongitude()));
            // getLastUpdated must be non-null for the export to work.
            jsonObject.put("lastUpdated", item.getLastUpdated().getTime());
            return jsonObject;
        }
    }

    static class VisitConverter
        implements JsonEntityConverter<Visit>
    {

        @Override
        public Visit fromJson(JSONObject jsonObject) throws JSONException
        {
            String placeId = jsonObject.getString("placeId");
            Date arrivalDate = new Date(jsonObject.getLong("arrivalDate"));
            Date departureDate = null;
            // departureDate is optional. When it is present, any duration in the object is
            // ignored; when it is absent, duration is required and sets the hours instead.
            // Example: {"placeId":"a","arrivalDate":1000,"duration":"2.5"} gives a visit with no
            // departure date and 2.5 hours.
            if(jsonObject.has("departureDate"))
                departureDate = new Date(jsonObject.getLong("departureDate"));
            Visit visit = new Visit(placeId, arrivalDate);
            if(departureDate != null)
                visit.setDepartureDate(departureDate);
            else
            {
                visit.setHours(
                        Float.parseFloat(jsonObject.getString("duration")));
            }
            return visit;
        }

        @Override
        public JSONObject toJson(Visit item) throws JSONException
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("placeId", item.getPlaceId());
            jsonObject.put("arrivalDate", item.getArrivalDate().getTime());
            // Mirrors fromJson: each object gets exactly one of departureDate or duration, so
            // exported visits parse back into the same branch.
            if(item.getDepartureDate() != null)
                jsonObject.put("departureDate",
                        item.getDepartureDate().getTime());
            else
            {
                jsonObject.put("duration", String.valueOf(item.getHours()));
            }
            return jsonObject;
        }
    }

    static class DailyVisitConverter
        implements JsonEntityConverter<DailyVisit>
    {

        @Override
        public DailyVisit fromJson(JSONObject jsonObject) throws JSONException
        {
            String placeId = jsonObject.getString("placeId");
            // visitStartTime becomes the date passed to the DailyVisit constructor, and duration
            // is always required for daily visits.
            Date date = new Date(jsonObject.getLong("visitStartTime"));
            DailyVisit dailyVisit = new DailyVisit(placeId, date);
            dailyVisit.setDurationInHours(
                    Float.parseFloat(jsonObject.getString("duration")));

            return dailyVisit;
        }

        @Override
        public JSONObject toJson(DailyVisit item) throws JSONException
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("placeId", item.getPlaceId());
            jsonObject.put("visitStartTime", item.getVisitStartTime().getTime());
            jsonObject.put("duration", String.valueOf(item.getDurationInHours()));

            return jsonObject;
        }
    }

    /**
     * Reads the whole file and inserts places, then visits, then daily visits, in one transaction,
     * so an IOException or JSONException partway through leaves all tables as they were. Both are
     * logged and give false.
     */
    public static boolean restore(Context context, File file)
    {
        LocationDatabase database =
                LocationDatabase.getInstance(context);
        database.beginTransaction();
        try
        {
            StringBuilder input = new StringBuilder();
            // FileReader decodes the file with the platform default charset.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try
            {
                // Lines are rejoined with newlines and the whole text is trimmed, so surrounding
                // blank lines don't reach the JSON parser.
                while(reader.ready())
                {
                    String line = reader.readLine();
                    if(line != null)
                    {
                        input.append(line);
                        input.append("\n");
                    }
                }
            }
            finally
            {
                reader.close();
            }
            // The file must hold a single JSON object. getJSONArray throws when a key is missing,
            // so all three arrays must be present, even if empty.
            JSONObject backup = new JSONObject(input.toString().trim());

            DatabaseHelper.TableAccess<Place> placeAccess =
                    database.getPlaceDao();
            JsonListCodec.ListReader<Place> placeReader =
                    new JsonListCodec.ListReader<Place>();
            List<Place> places = placeReader.read(backup.getJSONArray("places"),
                    new PlaceConverter());
            for(Place place : places)
                placeAccess.insert(place);

            DatabaseHelper.TableAccess<Visit> visitAccess =
                    database.getVisitDao();
            JsonListCodec.ListReader<Visit> visitReader =
                    new JsonListCodec.ListReader<Visit>();
            List<Visit> visits = visitReader.read(backup.getJSONArray("visits"),
                    new VisitConverter());
            for(Visit visit : visits)
                visitAccess.insert(visit);

            DatabaseHelper.TableAccess<DailyVisit> dailyVisitAccess =
                    database.getDailyVisitDao();
            JsonListCodec.ListReader<DailyVisit> dailyVisitReader =
                    new JsonListCodec.ListReader<DailyVisit>();
            List<DailyVisit> dailyVisits = dailyVisitReader.read(
                    backup.getJSONArray("dailyVisits"),
                    new DailyVisitConverter());
            for (DailyVisit dailyVisit : dailyVisits)
            {
                dailyVisitAccess.insert(dailyVisit);
            }
            database.setTransactionSuccessful();
            // Returning here still runs the finally block, which ends the transaction after it has
            // been marked successful.
            return true;
        }
        catch (IOException e)
        {
            Logger.error("CognitiveBackup",
                    "Failed to restore db", e, "Loc");
        }
        catch (JSONException e)
        {
            Logger.error("CognitiveBackup",
                    "Failed to restore db", e, "Loc");
        }
        finally
        {
            database.endTransaction();
        }
        return false;
    }
}
