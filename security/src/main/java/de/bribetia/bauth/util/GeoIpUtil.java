/*
 * Looks up an IP address or host name in the city database file in the plugin's data folder and
 * returns six location names as an array, ordered as noted on the method. The reader is built and
 * closed again on every call, and lookup or file errors reach the caller as the declared
 * exceptions. MySQL reads the array by position, so the order here must match its indexes 0 to 5.
 */
package de.bribetia.bauth.util;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;

import de.bribetia.bauth.main.Main;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

public class GeoIpUtil {

    public static GeoIpUtil INSTANCE = new GeoIpUtil();

    // {continent, country, countryCode, city, postal, state}
    public String[] getGeoLocation(String ip) throws GeoIp2Exception, IOException {
        File database = new File(Main.getInstance().getDataFolder(), "GeoLite2-City.mmdb");
        try (DatabaseReader reader = new DatabaseReader.Builder(database).build()) {
            CityResponse response = reader.city(InetAddress.getByName(ip));
            return new String[] { response.getContinent().getName(), response.getCountry().getName(),
                    response.getCountry().getIsoCode(), response.getCity().getName(),
                    response.getPostal().getCode(), response.getMostSpecificSubdivision().getName() };
        }
    }
}
