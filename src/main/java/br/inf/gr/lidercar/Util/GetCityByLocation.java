/*
 * Looks up a street address for a coordinate pair through the Android Geocoder and returns it as a
 * StringBuilder, or a fixed not-found message when the lookup fails or finds nothing.
 */
package br.inf.gr.lidercar.Util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("ALL")
public class GetCityByLocation {

    StringBuilder streetAgora = null;

    public GetCityByLocation(){}

    /**
     * Obtém o endereço correspondente às coordenadas informadas
     */
    public StringBuilder getByLocation(Context context, double latPoint, double lngPoint) {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(latPoint, lngPoint, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An IOException from the geocoder leaves addresses null, so a lookup failure and an empty
        // result both end in the fallback message. Each call replaces streetAgora with a new
        // builder.
        if(addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            streetAgora = new StringBuilder(address.getAddressLine(0));
        } else
        {
            Log.d("geolocation", "endereço não localizado");
            streetAgora = new StringBuilder("Endereço não localizado!");
        }
        return streetAgora;
    }

}
