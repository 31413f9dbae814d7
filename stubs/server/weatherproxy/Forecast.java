/*
 * Stands in for the forecast.io (Dark Sky) forecast API that the weather proxy forwards to
 * (proxy types 2 and 5): answers in its JSON shape and US units (°F, mph, in/h, hPa, miles),
 * computed by a simple deterministic climate model from latitude, longitude and time.
 */
package weatherproxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

final class Forecast {
    private final double lat, lon;
    private final ZoneId zone;

    Forecast(double lat, double lon, ZoneId zone) {
        this.lat = lat;
        this.lon = lon;
        this.zone = zone;
    }

    /** The forecast at time t (seconds); oneDay: the "time machine" answer for t's local day. */
    JsonObject build(long t, boolean oneDay) {
        // Only the currently, hourly and daily blocks are built; forecast.io answers also carry a
        // flags object and, where it has data, minutely and alerts blocks, so code reading those
        // finds nothing here.
        JsonObject root = new JsonObject();
        root.addProperty("latitude", lat);
        root.addProperty("longitude", lon);
        root.addProperty("timezone", zone.getId());
        double offset = zone.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds() / 3600.0;
        root.add("offset", new JsonPrimitive(offset == Math.rint(offset) ? (Number) (int) offset : offset));
        root.add("currently", point(t));
        ZonedDateTime midnight = Instant.ofEpochSecond(t).atZone(zone).toLocalDate().atStartOfDay(zone);
        long start = oneDay ? midnight.toEpochSecond() : Instant.ofEpochSecond(t).atZone(zone).truncatedTo(ChronoUnit.HOURS).toEpochSecond();
        long end = oneDay ? midnight.plusDays(1).toEpochSecond() : start + 48 * 3600;
        JsonArray hours = new JsonArray();
        for (long h = start; h < end; h += 3600) hours.add(point(h));
        root.add("hourly", block(hours, " throughout the day."));
        JsonArray days = new JsonArray();
        for (int d = 0; d < (oneDay ? 1 : 8); d++) days.add(day(midnight.plusDays(d)));
        root.add("daily", block(days, " this week."));
        return root;
    }

    // Block summary and icon: the most frequent among its data points.
    private static JsonObject block(JsonArray data, String tail) {
        // forecast.io writes each block summary as its own free text over the span; here it is
        // only the commonest point summary, recased and given a fixed tail, so a day of mostly
        // light rain reads "Light rain throughout the day."
        Map<String, Integer> seen = new HashMap<>();
        JsonObject best = null;
        for (int i = 0; i < data.size(); i++) {
            JsonObject p = data.get(i).getAsJsonObject();
            String summary = p.get("summary").getAsString();
            seen.merge(summary, 1, Integer::sum);
            if (best == null || seen.get(summary) > seen.get(best.get("summary").getAsString())) best = p;
        }
        JsonObject block = new JsonObject();
        String summary = best.get("summary").getAsString();
        block.addProperty("summary", summary.charAt(0) + summary.substring(1).toLowerCase() + tail);
        block.addProperty("icon", best.get("icon").getAsString());
        block.add("data", data);
        return block;
    }

    private static double wave(long t, double periodDays, double phase) {
        return Math.sin(2 * Math.PI * t / (periodDays * 86400) + phase);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    private double cloud(long t) {
        return clamp(0.45 + 0.4 * wave(t, 3.7, lat * 0.21 + lon * 0.13) + 0.2 * wave(t, 1.3, lon * 0.07), 0, 1);
    }

    private double solarHour(long t) {
        return ((t / 3600.0 + lon / 15) % 24 + 24) % 24;
    }

    // Solar declination (radians) for a day of the year.
    private static double declination(double dayOfYear) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365);
    }

    private double sinElevation(long t) {
        double phi = Math.toRadians(lat), dec = declination(t / 86400.0 % 365.2422 + 1);
        double hourAngle = Math.toRadians(15 * (solarHour(t) - 12));
        return Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(hourAngle);
    }

    /** One data point (currently / hourly) at time t. */
    private JsonObject point(long t) {
        double c = cloud(t), dayOfYear = t / 86400.0 % 365.2422;
        double season = -0.16 * Math.abs(lat) * Math.signum(lat) * Math.cos(2 * Math.PI * (dayOfYear - 20) / 365.2422);
        double daily = Math.cos(2 * Math.PI * (solarHour(t) - 15) / 24);
        double tempC = 27 - 0.0065 * lat * lat + season + (2.5 + 3.5 * (1 - c)) * daily + 2.5 * wave(t, 6.1, lon * 0.1 + lat * 0.05);
        double tempF = tempC * 9 / 5 + 32;
        double rh = clamp(0.4 + 0.3 * c + 0.12 * Math.cos(Math.toRadians(lat)) - 0.12 * daily, 0.15, 0.97);
        double gamma = Math.log(rh) + 17.62 * tempC / (243.12 + tempC);
        double dewF = 243.12 * gamma / (17.62 - gamma) * 9 / 5 + 32;
        double prob = clamp((c - 0.6) * 2.5, 0, 1) * (0.6 + 0.4 * wave(t, 0.75, lat * 0.3));
        double intensity = prob > 0.41 ? round((prob - 0.4) * 0.25, 4) : 0;
        double wind = 3 + 7 * (0.5 + 0.5 * wave(t, 2.9, lon * 0.11 + 1)) + 0.12 * Math.abs(lat) * (0.5 + 0.5 * wave(t, 5.3, lat));
        double apparent = tempF;
        if (tempF <= 50 && wind > 3) {
            double v = Math.pow(wind, 0.16);
            apparent = 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
        } else if (tempF >= 80) {
            double r = rh * 100;
            apparent = -42.379 + 2.04901523 * tempF + 10.14333127 * r - 0.22475541 * tempF * r - 0.00683783 * tempF * tempF
                    - 0.05481717 * r * r + 0.00122874 * tempF * tempF * r + 0.00085282 * tempF * r * r - 0.00000199 * tempF * tempF * r * r;
        }
        double sinElev = sinElevation(t);
        String type = tempF <= 32 ? "snow" : tempF <= 36 ? "sleet" : "rain";
        String icon, summary;
        if (intensity > 0) {
            icon = type;
            String word = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            summary = intensity < 0.02 ? "Light " + word : intensity < 0.08 ? word : "Heavy " + word;
        } else if (wind >= 20) {
            icon = "wind";
            summary = "Windy";
        } else if (rh >= 0.95 && wind < 6) {
            icon = "fog";
            summary = "Foggy";
        } else if (c >= 0.7) {
            icon = "cloudy";
            summary = c >= 0.9 ? "Overcast" : "Mostly Cloudy";
        } else if (c >= 0.3) {
            icon = sinElev > 0 ? "partly-cloudy-day" : "partly-cloudy-night";
            summary = "Partly Cloudy";
        } else {
            icon = sinElev > 0 ? "clear-day" : "clear-night";
            summary = "Clear";
        }
        // Points leave out fields that forecast.io also sends, such as windGust and ozone.
        JsonObject p = new JsonObject();
        p.addProperty("time", t);
        p.addProperty("summary", summary);
        p.addProperty("icon", icon);
        p.addProperty("precipIntensity", intensity);
        p.addProperty("precipProbability", round(prob, 2));
        if (intensity > 0) p.addProperty("precipType", type);
        p.addProperty("temperature", round(tempF, 2));
        p.addProperty("apparentTemperature", round(apparent, 2));
        p.addProperty("dewPoint", round(dewF, 2));
        p.addProperty("humidity", round(rh, 2));
        p.addProperty("pressure", round(1013 + 10 * wave(t, 5.7, lon * 0.05) - 10 * (c - 0.5), 1));
        p.addProperty("windSpeed", round(wind, 2));
        p.addProperty("windBearing", (int) Math.round(180 + 179 * wave(t, 4.1, lat * 0.07 + lon * 0.03)));
        p.addProperty("cloudCover", round(c, 2));
        p.addProperty("uvIndex", Math.round(Math.max(0, sinElev) * 12 * (1 - 0.5 * c)));
        p.addProperty("visibility", round(clamp(10 - 7 * prob - (rh >= 0.95 ? 4 : 0), 0.5, 10), 2));
        return p;
    }

    /** The daily data point of the local day starting at midnight. */
    private JsonObject day(ZonedDateTime midnight) {
        long start = midnight.toEpochSecond(), end = midnight.plusDays(1).toEpochSecond();
        JsonObject min = null, max = null, amin = null, amax = null, wettest = null, noon = point(start + 12 * 3600);
        double sumP = 0, maxP = 0, maxProb = 0, dew = 0, rh = 0, pres = 0, wind = 0, cloud = 0, vis = 0;
        long uv = 0;
        int n = 0;
        for (long h = start; h < end; h += 3600, n++) {
            JsonObject p = point(h);
            if (min == null || num(p, "temperature") < num(min, "temperature")) min = p;
            if (max == null || num(p, "temperature") > num(max, "temperature")) max = p;
            if (amin == null || num(p, "apparentTemperature") < num(amin, "apparentTemperature")) amin = p;
            if (amax == null || num(p, "apparentTemperature") > num(amax, "apparentTemperature")) amax = p;
            if (num(p, "precipIntensity") > maxP) {
                maxP = num(p, "precipIntensity");
                wettest = p;
            }
            sumP += num(p, "precipIntensity");
            maxProb = Math.max(maxProb, num(p, "precipProbability"));
            dew += num(p, "dewPoint");
            rh += num(p, "humidity");
            pres += num(p, "pressure");
            wind += num(p, "windSpeed");
            cloud += num(p, "cloudCover");
            vis += num(p, "visibility");
            uv = Math.max(uv, p.get("uvIndex").getAsLong());
        }
        JsonObject shown = wettest != null ? wettest : noon;
        String icon = shown.get("icon").getAsString().replace("-night", "-day");
        LocalDate date = midnight.toLocalDate();
        double b = 2 * Math.PI * (date.getDayOfYear() - 81) / 364;
        double eqTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double phi = Math.toRadians(lat), dec = declination(date.getDayOfYear());
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(dec)) / (Math.cos(phi) * Math.cos(dec));
        double halfDay = Math.toDegrees(Math.acos(clamp(cosH, -1, 1))) / 15;
        double solarNoon = 12 - lon / 15 - eqTime / 60;
        long utcMidnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        // Daily points leave out forecast.io's moonPhase, windGust, uvIndexTime, temperatureHigh
        // and temperatureLow, and the time fields of the apparent-temperature extremes.
        JsonObject d = new JsonObject();
        d.addProperty("time", start);
        d.addProperty("summary", shown.get("summary").getAsString());
        d.addProperty("icon", icon);
        d.addProperty("sunriseTime", utcMidnight + Math.round((solarNoon - halfDay) * 3600));
        d.addProperty("sunsetTime", utcMidnight + Math.round((solarNoon + halfDay) * 3600));
        d.addProperty("precipIntensity", round(sumP / n, 4));
        d.addProperty("precipIntensityMax", maxP);
        d.addProperty("precipProbability", maxProb);
        if (wettest != null) d.addProperty("precipType", wettest.get("precipType").getAsString());
        d.addProperty("temperatureMin", num(min, "temperature"));
        d.addProperty("temperatureMinTime", min.get("time").getAsLong());
        d.addProperty("temperatureMax", num(max, "temperature"));
        d.addProperty("temperatureMaxTime", max.get("time").getAsLong());
        d.addProperty("apparentTemperatureMin", num(amin, "apparentTemperature"));
        d.addProperty("apparentTemperatureMax", num(amax, "apparentTemperature"));
        d.addProperty("dewPoint", round(dew / n, 2));
        d.addProperty("humidity", round(rh / n, 2));
        d.addProperty("pressure", round(pres / n, 1));
        d.addProperty("windSpeed", round(wind / n, 2));
        d.addProperty("windBearing", noon.get("windBearing").getAsInt());
        d.addProperty("cloudCover", round(cloud / n, 2));
        d.addProperty("uvIndex", uv);
        d.addProperty("visibility", round(vis / n, 2));
        return d;
    }

    private static double num(JsonObject o, String name) {
        return o.get(name).getAsDouble();
    }
}
