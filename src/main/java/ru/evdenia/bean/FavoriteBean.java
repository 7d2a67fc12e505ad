/*
 * Stores a favorite fuel station as an ORMLite row with the same columns as AZSBean plus an
 * isFavorite flag. Plain fields map to columns named by the DB_ constants. The product, service
 * and fuel-service lists are each stored as one serialized blob. Its setAllServiceIds wraps the
 * value in commas. The class is also Java-serializable under a fixed version id.
 */
package ru.evdenia.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

/** Класс Избранные, используется для хранения избранных в базе */
public class FavoriteBean implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it stops instances serialized earlier from
     * being read back.
     */
    private static final long serialVersionUID = 1506354086589629920L;

    /**
     * Column names bound in the annotations below; renaming one changes the table schema the
     * fields map to.
     */
    public static final String DB_ID = "id";
    public static final String DB_NAME = "name";
    public static final String DB_FUEL_STATION = "fuelStation";
    public static final String DB_WASHING = "washing";
    public static final String DB_GAS_STATION = "gasStation";
    public static final String DB_LATITUDE = "latitude";
    public static final String DB_LONGITUDE = "longitude";
    public static final String DB_ADDRESS = "address";
    public static final String DB_BRAND = "brand";
    public static final String DB_HIGHWAY = "highway";
    public static final String DB_SERVICEIDS = "serviceIds";
    public static final String DB_SERVICENAMES = "serviceNames";
    public static final String DB_FUELSERVICENAMES = "fuelServiceNames";
    public static final String DB_PRODUCTS = "products";
    public static final String DB_SERVICES = "services";
    public static final String DB_DISTANCE = "distance";
    public static final String DB_FUELSERVICES = "fuelServices";
    public static final String DB_TYPENETWORK = "typeNetwork";
    public static final String DB_ALLSERVICEIDS = "allServiceIds";
    /**
     * Column for the favorite flag; the field is isFavorite, but its accessors are getFavorite and
     * setFavorite.
     */
    public static final String DB_FAVORITE = "isFavorite";

    // Константный идентификатор
    @DatabaseField(columnName = DB_ID, id = true)
    private String id;
    // Имя АЗС
    @DatabaseField(columnName = DB_NAME)
    private String name;
    // Имеет ли АЗС заправку
    @DatabaseField(columnName = DB_FUEL_STATION)
    private boolean fuelStation;
    // Имеет ли АЗС мойку
    @DatabaseField(columnName = DB_WASHING)
    private boolean washing;
    // Имеет ли АЗС магазин
    @DatabaseField(columnName = DB_GAS_STATION)
    private boolean gasStation;
    // Широта АЗС
    @DatabaseField(columnName = DB_LATITUDE)
    private double latitude;
    // Долгота АЗС
    @DatabaseField(columnName = DB_LONGITUDE)
    private double longitude;
    // Адрес АЗС
    @DatabaseField(columnName = DB_ADDRESS)
    private String address;
    // Бренд АЗС
    @DatabaseField(columnName = DB_BRAND)
    private String brand;
    // Шаосе на котором расположена АЗС
    @DatabaseField(columnName = DB_HIGHWAY)
    private String highway;
    // Массив с доступными услугами на АЗС
    @DatabaseField(columnName = DB_SERVICEIDS)
    private String serviceIds;
    // Массив с названиями доступных услуг на АЗС
    @DatabaseField(columnName = DB_SERVICENAMES)
    private String serviceNames;
    // Массив только с названиями топлива
    @DatabaseField(columnName = DB_FUELSERVICENAMES)
    private String fuelServiceNames;
    // Массив ПРОДУКТОВ на АЗС
    @DatabaseField(columnName = DB_PRODUCTS, dataType = DataType.SERIALIZABLE)
    private ArrayList<ProductBean> products;
    // Массив УСЛУГ на АЗС
    @DatabaseField(columnName = DB_SERVICES, dataType = DataType.SERIALIZABLE)
    private ArrayList<ServiceBean> services;
    /**
     * Stored as a plain int column; this class neither computes it nor converts its unit.
     */
    @DatabaseField(columnName = DB_DISTANCE)
    private int distance;
    /**
     * Serialized as a whole into one column, like products and services, so every element must be
     * serializable and the list cannot be filtered in SQL.
     */
    @DatabaseField(columnName = DB_FUELSERVICES, dataType = DataType.SERIALIZABLE)
    private ArrayList<FuelServiceBean> fuelServices;
    // Тип АЗС
    @DatabaseField(columnName = DB_TYPENETWORK)
    private int typeNetwork;
    /**
     * Holds the id list wrapped in leading and trailing commas by setAllServiceIds.
     */
    @DatabaseField(columnName = DB_ALLSERVICEIDS)
    private String allServiceIds;
    /**
     * Stored as its own column, so queries can select favorites by it directly.
     */
    @DatabaseField(columnName = DB_FAVORITE)
    private boolean isFavorite;

    /**
     * id is the primary key supplied by the caller (id=true), not generated, so saving two beans
     * with one id targets the same row.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getFuelStation() {
        return fuelStation;
    }

    public void setFuelStation(boolean fuelStation) {
        this.fuelStation = fuelStation;
    }

    public boolean getWashing() {
        return washing;
    }

    public void setWashing(boolean washing) {
        this.washing = washing;
    }

    public boolean getGasStation() {
        return gasStation;
    }

    public void setGasStation(boolean gasStation) {
        this.gasStation = gasStation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getHighway() {
        return highway;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    /**
     * Returned as stored, as one string; this class does no splitting.
     */
    public String getServiceIds() {
        return serviceIds;
    }

    public void setServiceIds(String serviceIds) {
        this.serviceIds = serviceIds;
    }

    public String getServiceNames() {
        return serviceNames;
    }

    public void setServiceNames(String serviceNames) {
        this.serviceNames = serviceNames;
    }

    public String getFuelServiceNames() {
        return fuelServiceNames;
    }

    public void setFuelServiceNames(String fuelServiceNames) {
        this.fuelServiceNames = fuelServiceNames;
    }

    /**
     * Returns the held list itself, so changes made through it alter this bean.
     */
    public ArrayList<ProductBean> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<ProductBean> products) {
        this.products = products;
    }

    public ArrayList<ServiceBean> getServices() {
        return services;
    }

    public void setServices(ArrayList<ServiceBean> services) {
        this.services = services;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public ArrayList<FuelServiceBean> getFuelServices() {
        return fuelServices;
    }

    public void setFuelServices(ArrayList<FuelServiceBean> fuelServices) {
        this.fuelServices = fuelServices;
    }

    public int getTypeNetwork() {
        return typeNetwork;
    }

    public void setTypeNetwork(int typeNetwork) {
        this.typeNetwork = typeNetwork;
    }

    /**
     * Returns the comma-wrapped form, not the value given to the setter.
     */
    public String getAllServiceIds() {
        return allServiceIds;
    }

    public void setAllServiceIds(String allServiceIds) {
        // Wraps the value in commas, so "3,17" becomes ",3,17,". A contains check for ",7," then
        // matches only an exact id 7, not 17. A null argument becomes ",null,", and a value read
        // back from the getter is wrapped again.
        this.allServiceIds = String.format(",%s,", allServiceIds);
    }

    /**
     * Plain read of the stored flag; false until setFavorite is called or a row sets it.
     */
    public boolean getFavorite() { return this.isFavorite; }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
}
