/*
 * Asks the server for stations along a route and publishes them as JSON. The route arrives as an
 * encoded polyline; it is decoded and sent as a flat list of coordinates, with the card number
 * added for an authorized user. With effective set, only stations that sell one of the user's fuel
 * types at or below that fuel's mean price over the returned stations are kept. Otherwise the
 * reply is published unchanged. Network and data errors are only printed, and nothing is published
 * then.
 */
package ru.evdenia.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.evdenia.bean.User;
import ru.evdenia.bean.User.AuthType;
import ru.evdenia.db.DatabaseManager;
import ru.evdenia.exception.CorruptedDataException;
import ru.evdenia.exception.NoNetworkException;
import ru.evdenia.fragmentloader.FragmentLoader;
import ru.evdenia.manager.HttpManager;
import ru.evdenia.manager.UrlManager;
import ru.evdenia.utils.ParamsBuilder;
import ru.evdenia.utils.ToolBox;

public class PetrolNearbyRouteLoader extends FragmentLoader<JsonNode> {

    private String path;
    private boolean effective;

    public PetrolNearbyRouteLoader(String path, boolean effective) {
        this.path = path;
        this.effective = effective;
    }

    @Override
    public void runInBackground(boolean firstRun) {
        // Decode polyline into points array
        List<LatLng> points = ToolBox.decodePoly(path);

        // Builds "lat,lng,lat,lng,..." and drops the final comma, so points (55.1, 37.2) and
        // (55.3, 37.4) give "55.1,37.2,55.3,37.4". An empty polyline gives an empty string.
        StringBuilder argsPoints = new StringBuilder();
        for (LatLng point : points) {
            argsPoints.append(point.latitude).append(',').append(point.longitude).append(',');
        }
        if (argsPoints.length() > 0) argsPoints.deleteCharAt(argsPoints.length() - 1);

        User user = DatabaseManager.INSTANCE.getUser();

        ParamsBuilder postParams = new ParamsBuilder().add("route", argsPoints.toString());
        if (user.getType() == AuthType.FUEL_AUTHORIZED || user.getType() == AuthType.LNR_AUTHORIZED) {
            postParams.add("card", user.getLogin());
        }

        try {
            JsonNode data = HttpManager.INSTANCE.getData(UrlManager.azsRoute(), true, postParams.build(), true);
            if (effective) {
                // A set, so a station kept for several fuels is added only once.
                HashSet<JsonNode> result = new HashSet<JsonNode>();
                if (data.size() > 0) {
                    String types = user.getPetrolTypes();
                    if (!ToolBox.isEmpty(types)) {
                        // Spaces are removed before splitting, so "F1, F2" gives F1 and F2 as
                        // keys.
                        String[] userPetrols = types.replace(" ", "").split(",");
                        HashMap<String, PetrolInfo> map = new HashMap<String, PetrolInfo>(userPetrols.length); // key = petrol, value = price -> stations
                        for (String petrol : userPetrols) {
                            map.put(petrol, new PetrolInfo());
                        }

                        // Each match is a space-free name followed by two space-free tokens in
                        // parentheses; the first token is the price and the second is not used.
                        // For example, "F1 (45.10 u)" gives type F1 and price 45.10.
                        Pattern pattern = Pattern.compile("([^ ]*) \\(([^ ]*) ([^ ]*)\\)");
                        for (JsonNode station : data) {
                            String fuelServiceNames = station.path("fuelServiceNames").asText();
                            if (fuelServiceNames.length() > 0) {
                                Matcher matcher = pattern.matcher(fuelServiceNames);
                                while (matcher.find()) {
                                    String itemPetrolType = matcher.group(1);
                                    String itemPetrolPrice = matcher.group(2);
                                    if (ToolBox.contains(userPetrols, itemPetrolType)) {
                                        PetrolInfo info = map.get(itemPetrolType);
                                        Double price = Double.parseDouble(itemPetrolPrice);
                                        List<JsonNode> petrols = info.get(price);
                                        if (petrols == null) {
                                            petrols = new ArrayList<JsonNode>();
                                            info.put(price, petrols);
                                        }

                                        petrols.add(station);
                                    }
                                }
                            }
                        }

                        // Computes a mean price per fuel, weighted by the number of stations at
                        // each price. Prices of 45 at two stations and 47 at one give (90 + 47) /
                        // 3 = 45.67, so only the stations at 45 are kept. A fuel with no stations
                        // gets Double.MAX_VALUE, but its map is empty and adds nothing.
                        for (String userPetrol : userPetrols) {
                            PetrolInfo info = map.get(userPetrol);
                            double mean = 0;
                            int size = 0;
                            for (Double key : info.keySet()) {
                                List<JsonNode> stations = info.get(key);
                                mean += key * stations.size();
                                size += stations.size();
                            }
                            if (size > 0) {
                                mean = mean / size;
                            } else {
                                mean = Double.MAX_VALUE;
                            }

                            for (Double key : info.keySet()) {
                                if (Double.compare(key, mean) <= 0) {
                                    result.addAll(info.get(key));
                                }
                            }
                        }
                    }
                }
                // With no stations, or no user fuel types, an empty array is published.
                publishProgress(JsonNodeFactory.instance.arrayNode().addAll(result));
            } else {
                publishProgress(data);
            }
        } catch (NoNetworkException e) {
            e.printStackTrace();
        } catch (CorruptedDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * For one fuel type, maps each price to the stations that sell the fuel at that price.
     */
    private static final class PetrolInfo extends HashMap<Double, List<JsonNode>> {
        private static final long serialVersionUID = -764802430520316507L;
    }
}
