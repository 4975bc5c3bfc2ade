/*
 * Stand-in for the LastGrab REST API that WebService calls; the real server cannot be had here.
 * A small HTTP server on 127.0.0.1 that checks the "amx" Authorization header the way CryptoUtils
 * signs it (401 otherwise) and answers the ApiResponseModel envelope, computed from its data file
 * (stubs/stubapi/api-data.json, or the path in system property lastgrab.api.data) and the request.
 * Users, favourites, bookings and the places left on each time slot live in memory only. Time
 * slots get today's date at start; /images/* serves a generated placeholder PNG.
 */
package stubapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veldarex.lastgrab.Constants;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubApiServer
{
    private static final int                    ERROR_TOKEN         = 1;
    private static final int                    ERROR_LOGIN         = 2;
    private static final int                    ERROR_EMAIL_TAKEN   = 3;
    private static final int                    ERROR_PLACES        = 4;
    private static final int                    ERROR_NOT_FOUND     = 5;
    private static final int                    ERROR_MISSING       = 6;
    private final HttpServer                    mServer;
    private final JsonObject                    mData;
    private final String                        mToday              = LocalDate.now().toString();
    /**
     * TimeSlotID to the slot object inside mData, so NrOfPlaces there is the live count.
     */
    private final Map<String, JsonObject>       mSlots              = new HashMap<>();
    private final Map<String, User>             mUsersByEmail       = new HashMap<>();
    private final Map<String, User>             mUsersByBearer      = new HashMap<>();
    private final Map<String, User>             mUsersByFacebook    = new HashMap<>();
    private final Map<Integer, Booking>         mBookings           = new LinkedHashMap<>();
    private final Map<String, String>           mPushRegistrations  = new HashMap<>();
    private int                                 mNextId             = 1;

    private static class User
    {
        int                 mVisitorId;
        String              mName, mEmail, mPassword, mTelephone = "", mToken;
        double              mLat, mLon;
        final Set<Integer>  mFavorites = new LinkedHashSet<>();
    }

    private static class Booking
    {
        int         mId, mPeople;
        User        mUser;
        JsonObject  mSlot;
        String      mPhone, mLocationId, mTime;
    }

    /**
     * An application error: answered as HTTP 200 with Success false and this code and message.
     */
    private static class ApiError extends RuntimeException
    {
        final int mCode;
        ApiError(int code, String message)
        {
            super(message);
            mCode = code;
        }
    }

    private StubApiServer(int port) throws IOException
    {
        mData = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("lastgrab.api.data", "stubs/stubapi/api-data.json")))).getAsJsonObject();
        // The data file holds times of day ("11:30"); the slots are stamped with today's date.
        for (JsonElement campaign : mData.getAsJsonArray("Campaigns"))
        {
            for (JsonElement e : campaign.getAsJsonObject().getAsJsonArray("TimeSlots"))
            {
                JsonObject slot = e.getAsJsonObject();
                slot.addProperty("StartTime", mToday + "T" + slot.get("StartTime").getAsString() + ":00");
                slot.addProperty("EndTime", mToday + "T" + slot.get("EndTime").getAsString() + ":00");
                slot.add("CampaignID", campaign.getAsJsonObject().get("CampaignID"));
                mSlots.put(slot.get("TimeSlotID").getAsString(), slot);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes any free port. The app's API URL is then
     * "http://127.0.0.1:" + getPort() + "/".
     */
    public static StubApiServer start(int port)
    {
        try
        {
            return new StubApiServer(port);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public static void main(String[] args)
    {
        StubApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("LastGrab stand-in API at http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null)
            {
                host = "127.0.0.1:" + getPort();
            }
            if (path.startsWith("/images/"))
            {
                send(exchange, 200, "image/png", placeholderPng(path));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!path.startsWith("/api/"))
            {
                send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
            if (!signatureValid(exchange, host, body))
            {
                send(exchange, 401, "text/plain", "bad or missing signature".getBytes(UTF_8));
                return;
            }
            // Query string and form body both count (DeleteBookingByFBToken sends both).
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(body, UTF_8), params);
            JsonObject envelope = new JsonObject();
            try
            {
                JsonElement data;
                synchronized (this)
                {
                    data = answer(path.substring(path.lastIndexOf('/') + 1), params, "http://" + host + "/images/");
                }
                if (data == null)
                {
                    send(exchange, 404, "text/plain", ("no endpoint " + path).getBytes(UTF_8));
                    return;
                }
                envelope.add("Data", data);
                envelope.addProperty("Success", true);
                envelope.add("Error", JsonNull.INSTANCE);
            }
            catch (ApiError e)
            {
                JsonObject error = new JsonObject();
                error.addProperty("Code", e.mCode);
                error.addProperty("Message", e.getMessage());
                envelope.add("Data", JsonNull.INSTANCE);
                envelope.addProperty("Success", false);
                envelope.add("Error", error);
            }
            send(exchange, 200, "application/json; charset=utf-8", envelope.toString().getBytes(UTF_8));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    /**
     * One endpoint, by the last part of its path; null when there is no such endpoint. The
     * "...ByFBToken" forms name the user by the Facebook "token" parameter, the others by "bearer".
     */
    private JsonElement answer(String name, Map<String, String> p, String images)
    {
        boolean facebook = name.endsWith("ByFBToken");
        String operation = facebook ? name.substring(0, name.length() - "ByFBToken".length()) : name;
        switch (operation)
        {
            case "GetAllCities":
                JsonArray cities = new JsonArray();
                for (JsonElement e : mData.getAsJsonArray("Cities"))
                {
                    JsonObject city = copy(e, "Image", "LatLongPos");
                    city.add("CityImage", image(e.getAsJsonObject().get("Image").getAsString(), 1, images));
                    cities.add(city);
                }
                return cities;
            case "GetAllRestaurantCategoryTypes":
                JsonArray categories = new JsonArray();
                for (JsonElement e : mData.getAsJsonArray("RestaurantCategoryTypes"))
                {
                    int id = e.getAsJsonObject().get("RestaurantCategoryTypeID").getAsInt();
                    for (JsonElement company : mData.getAsJsonArray("Companies"))
                    {
                        JsonObject c = company.getAsJsonObject();
                        JsonObject location = find("Locations", "LocationID", c.get("LocationID").getAsInt());
                        if (c.get("RestaurantCategoryTypeID").getAsInt() == id && matches(p.get("city"), c.get("City").getAsString(), find("Cities", "CityName", c.get("City")).get("CityID"))
                                && matches(p.get("cityLocation"), location.get("LocationName").getAsString(), location.get("LocationID")))
                        {
                            categories.add(category(id, images));
                            break;
                        }
                    }
                }
                return categories;
            case "GetAllCampaigns":
                JsonArray campaigns = new JsonArray();
                for (JsonElement e : mData.getAsJsonArray("Campaigns"))
                {
                    JsonObject company = find("Companies", "CompanyID", e.getAsJsonObject().get("CompanyID").getAsInt());
                    if (matches(p.get("city"), company.get("City").getAsString(), find("Cities", "CityName", company.get("City")).get("CityID")))
                    {
                        campaigns.add(campaign(e.getAsJsonObject(), number(p.get("lat")), number(p.get("lon")), images));
                    }
                }
                return campaigns;
            case "Login":
            {
                User user = mUsersByEmail.get(required(p, "email").toLowerCase());
                if (user == null)
                {
                    throw new ApiError(ERROR_LOGIN, "No account with this e-mail");
                }
                if (!user.mPassword.equals(required(p, "password")))
                {
                    throw new ApiError(ERROR_LOGIN, "Wrong password");
                }
                return userModel(position(user, p), user.mToken);
            }
            case "RegisterUser":
            {
                String email = required(p, "email").toLowerCase();
                if (mUsersByEmail.containsKey(email))
                {
                    throw new ApiError(ERROR_EMAIL_TAKEN, "This e-mail is already registered");
                }
                User user = newUser(p.getOrDefault("userFullName", ""));
                user.mEmail = email;
                // Compared later exactly as received, i.e. as CryptoUtils.encrypt256s made it.
                user.mPassword = required(p, "password");
                user.mToken = UUID.randomUUID().toString().replace("-", "");
                mUsersByEmail.put(email, user);
                mUsersByBearer.put(user.mToken, user);
                return userModel(position(user, p), user.mToken);
            }
            case "RegisterWithFBToken":
            {
                String token = required(p, "token");
                User user = mUsersByFacebook.get(token);
                if (user == null)
                {
                    user = newUser("");
                    user.mName = "Facebook User " + user.mVisitorId;
                    mUsersByFacebook.put(token, user);
                }
                return userModel(position(user, p), token);
            }
            case "ValidateToken":
            {
                User user = position(user(p, facebook), p);
                return userModel(user, facebook ? p.get("token") : user.mToken);
            }
            case "ForgotPassword":
                if (!mUsersByEmail.containsKey(required(p, "email").toLowerCase()))
                {
                    throw new ApiError(ERROR_NOT_FOUND, "No account with this e-mail");
                }
                return token(UUID.randomUUID().toString().replace("-", ""));
            case "RegisterPushForToken":
            {
                String pushId = required(p, "pushID");
                mPushRegistrations.put(pushId, number(p.get("lat")) + "/" + number(p.get("lon")));
                if (mUsersByBearer.containsKey(p.get("bearer")))
                {
                    position(mUsersByBearer.get(p.get("bearer")), p);
                }
                return token(pushId);
            }
            case "GetUserFavorites":
                return favorites(user(p, facebook), images);
            case "AddFavorite":
            case "DeleteFavorite":
            {
                User user = user(p, facebook);
                int campaignId = (int) number(required(p, "campaignId"));
                if (find("Campaigns", "CampaignID", campaignId) == null)
                {
                    throw new ApiError(ERROR_NOT_FOUND, "Unknown campaign");
                }
                if (operation.startsWith("Add"))
                {
                    user.mFavorites.add(campaignId);
                }
                else
                {
                    user.mFavorites.remove(campaignId);
                }
                return favorites(user, images);
            }
            case "GetUserBookings":
                return bookings(user(p, facebook));
            case "AddBooking":
            {
                User user = position(user(p, facebook), p);
                JsonObject slot = mSlots.get(required(p, "timeSlotID"));
                int people = (int) number(p.get("nrOfPeople"));
                if (slot == null)
                {
                    throw new ApiError(ERROR_NOT_FOUND, "Unknown time slot");
                }
                if (people < 1)
                {
                    throw new ApiError(ERROR_MISSING, "Choose the number of people");
                }
                int places = slot.get("NrOfPlaces").getAsInt();
                if (people > places)
                {
                    throw new ApiError(ERROR_PLACES, places == 0 ? "This time slot is fully booked" : "Only " + places + " places left at this time");
                }
                slot.addProperty("NrOfPlaces", places - people);
                Booking booking = new Booking();
                booking.mId = mNextId++;
                booking.mUser = user;
                booking.mSlot = slot;
                booking.mPeople = people;
                booking.mPhone = p.getOrDefault("phonenumber", "");
                booking.mLocationId = p.get("batLocationId");
                booking.mTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
                if (booking.mPhone.length() > 0)
                {
                    user.mTelephone = booking.mPhone;
                }
                mBookings.put(booking.mId, booking);
                return bookingModel(booking);
            }
            case "DeleteBooking":
            {
                User user = user(p, facebook);
                Booking booking = mBookings.get((int) number(required(p, "id")));
                if (booking == null || booking.mUser != user)
                {
                    throw new ApiError(ERROR_NOT_FOUND, "Unknown booking");
                }
                mBookings.remove(booking.mId);
                booking.mSlot.addProperty("NrOfPlaces", booking.mSlot.get("NrOfPlaces").getAsInt() + booking.mPeople);
                return bookings(user);
            }
            default:
                return null;
        }
    }

    private User newUser(String name)
    {
        User user = new User();
        user.mVisitorId = mNextId++;
        user.mName = name;
        return user;
    }

    private User user(Map<String, String> p, boolean facebook)
    {
        User user = facebook ? mUsersByFacebook.get(p.get("token")) : mUsersByBearer.get(p.get("bearer"));
        if (user == null)
        {
            throw new ApiError(ERROR_TOKEN, "Unknown or expired login, please log in again");
        }
        return user;
    }

    /**
     * Keeps the position a request reports (lat/lon), used for the distances of the favourites.
     */
    private static User position(User user, Map<String, String> p)
    {
        if (number(p.get("lat")) != 0 || number(p.get("lon")) != 0)
        {
            user.mLat = number(p.get("lat"));
            user.mLon = number(p.get("lon"));
        }
        return user;
    }

    private static String required(Map<String, String> p, String name)
    {
        String value = p.get(name);
        if (value == null || value.isEmpty())
        {
            throw new ApiError(ERROR_MISSING, "Missing " + name);
        }
        return value;
    }

    private static double number(String value)
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /**
     * An absent filter matches everything; otherwise it matches the name (any case) or the id.
     */
    private static boolean matches(String filter, String name, JsonElement id)
    {
        return filter == null || filter.isEmpty() || filter.equalsIgnoreCase(name) || filter.equals(id.getAsString());
    }

    private JsonObject find(String list, String key, Object value)
    {
        for (JsonElement e : mData.getAsJsonArray(list))
        {
            JsonElement v = e.getAsJsonObject().get(key);
            if (value instanceof Integer ? v.getAsInt() == (Integer) value : v.equals(value))
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject copy(JsonElement source, String... without)
    {
        JsonObject copy = source.getAsJsonObject().deepCopy();
        for (String key : without)
        {
            copy.remove(key);
        }
        return copy;
    }

    private static JsonObject image(String name, int id, String images)
    {
        JsonObject image = new JsonObject();
        image.addProperty("ImageID", id);
        image.addProperty("ImageName", name);
        image.addProperty("ImageDescription", name);
        image.addProperty("ImageURL", images + name + ".png");
        image.addProperty("ImageHeight", 256);
        return image;
    }

    private static JsonArray images(JsonArray names, String images)
    {
        JsonArray list = new JsonArray();
        for (JsonElement name : names)
        {
            list.add(image(name.getAsString(), list.size() + 1, images));
        }
        return list;
    }

    private JsonObject category(int id, String images)
    {
        JsonObject source = find("RestaurantCategoryTypes", "RestaurantCategoryTypeID", id);
        JsonObject category = copy(source, "Image");
        category.add("RestaurantCategoryTypeImage", image(source.get("Image").getAsString(), id, images));
        return category;
    }

    private JsonObject campaign(JsonObject source, double lat, double lon, String images)
    {
        JsonObject data = find("Companies", "CompanyID", source.get("CompanyID").getAsInt());
        JsonObject company = copy(data, "LocationID", "RestaurantCategoryTypeID", "Images");
        company.add("Location", copy(find("Locations", "LocationID", data.get("LocationID").getAsInt()), "City"));
        company.add("RestaurantCategoryType", category(data.get("RestaurantCategoryTypeID").getAsInt(), images));
        company.add("CompanyImages", images(data.getAsJsonArray("Images"), images));
        company.add("LogoImage", image(data.getAsJsonArray("Images").get(0).getAsString(), 1, images));
        JsonObject category = new JsonObject();
        category.add("CategoryID", data.get("RestaurantCategoryTypeID"));
        category.add("CategoryName", company.getAsJsonObject("RestaurantCategoryType").get("RestaurantCategoryTypeName"));
        JsonObject campaign = copy(source, "CompanyID", "SessionTypeID", "Images");
        campaign.add("CampaignImages", images(source.getAsJsonArray("Images"), images));
        campaign.add("SessionType", find("SessionTypes", "SessionTypeID", source.get("SessionTypeID").getAsInt()));
        campaign.add("Category", category);
        campaign.add("Company", company);
        campaign.add("Tags", new JsonArray());
        campaign.addProperty("Automatic", false);
        campaign.addProperty("Date", mToday + "T00:00:00");
        // Metres from the given position; without one, from the centre of the company's city.
        String from = lat == 0 && lon == 0 ? find("Cities", "CityName", data.get("City")).get("LatLongPos").getAsString() : lat + "/" + lon;
        campaign.addProperty("Distance", Math.round(distance(from, data.get("LatLongPos").getAsString())));
        return campaign;
    }

    /**
     * Haversine distance in metres between two "lat/lon" positions.
     */
    private static double distance(String from, String to)
    {
        double[] a = Arrays.stream(from.split("/")).mapToDouble(Double::parseDouble).map(Math::toRadians).toArray();
        double[] b = Arrays.stream(to.split("/")).mapToDouble(Double::parseDouble).map(Math::toRadians).toArray();
        double h = Math.pow(Math.sin((b[0] - a[0]) / 2), 2) + Math.cos(a[0]) * Math.cos(b[0]) * Math.pow(Math.sin((b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JsonArray favorites(User user, String images)
    {
        JsonArray list = new JsonArray();
        for (int id : user.mFavorites)
        {
            list.add(campaign(find("Campaigns", "CampaignID", id), user.mLat, user.mLon, images));
        }
        return list;
    }

    private JsonArray bookings(User user)
    {
        JsonArray list = new JsonArray();
        for (Booking booking : mBookings.values())
        {
            if (booking.mUser == user)
            {
                list.add(bookingModel(booking));
            }
        }
        return list;
    }

    /**
     * BookingModel: every field a String. NrOfPlaces is what the slot has left now.
     */
    private JsonObject bookingModel(Booking booking)
    {
        JsonObject campaign = find("Campaigns", "CampaignID", booking.mSlot.get("CampaignID").getAsInt());
        JsonObject model = new JsonObject();
        model.addProperty("BookingID", "" + booking.mId);
        model.addProperty("CampaignID", campaign.get("CampaignID").getAsString());
        model.addProperty("CampaignName", campaign.get("CampaignName").getAsString());
        model.addProperty("CampaignDescription", campaign.get("Description").getAsString());
        model.addProperty("TimeSlotID", booking.mSlot.get("TimeSlotID").getAsString());
        model.addProperty("StartTime", booking.mSlot.get("StartTime").getAsString());
        model.addProperty("EndTime", booking.mSlot.get("EndTime").getAsString());
        model.addProperty("NrOfPlaces", booking.mSlot.get("NrOfPlaces").getAsString());
        model.addProperty("NrOfPeople", "" + booking.mPeople);
        model.addProperty("TimeOfBooking", booking.mTime);
        model.addProperty("VisitorID", "" + booking.mUser.mVisitorId);
        model.addProperty("VisitorName", booking.mUser.mName);
        model.addProperty("VisitorTelephone", booking.mPhone);
        return model;
    }

    private static JsonObject userModel(User user, String token)
    {
        JsonObject model = new JsonObject();
        model.addProperty("VisitorID", user.mVisitorId);
        model.addProperty("Name", user.mName);
        model.addProperty("Telephone", user.mTelephone);
        model.addProperty("Token", token);
        return model;
    }

    private static JsonObject token(String value)
    {
        JsonObject model = new JsonObject();
        model.addProperty("Token", value);
        return model;
    }

    /**
     * The check CryptoUtils.createSignatureString is made for: HMAC-SHA256 (key: Base64-decoded
     * apiKey) over appId + method + encoded lower-case full URL + timestamp + nonce + Base64(MD5
     * of the body) for a non-GET request with a body.
     */
    private static boolean signatureValid(HttpExchange exchange, String host, byte[] body) throws Exception
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("amx "))
        {
            return false;
        }
        String[] part = header.substring(4).split(":", -1);
        if (part.length != 4 || !part[0].equals(Constants.appId))
        {
            return false;
        }
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        String url = "http://" + host + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        String raw = part[0] + ("POST".equals(method) ? "POST" : "GET") + URLEncoder.encode(url.toLowerCase(), UTF_8).toLowerCase() + part[3] + part[2]
                + (!"GET".equals(method) && body.length > 0 ? Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)) : "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(Constants.apiKey), "HmacSHA256"));
        return MessageDigest.isEqual(Base64.getEncoder().encode(mac.doFinal(raw.getBytes(UTF_8))), part[1].getBytes(UTF_8));
    }

    private static void parseForm(String text, Map<String, String> into)
    {
        if (text == null || text.isEmpty())
        {
            return;
        }
        for (String pair : text.split("&"))
        {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /**
     * A 64x64 PNG of one colour taken from the image's name.
     */
    private static byte[] placeholderPng(String name) throws IOException
    {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0x808080 | (name.hashCode() & 0x7f7f7f));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
