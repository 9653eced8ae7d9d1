/*
 * Holds a latitude and a longitude, each as a magnitude plus a compass direction, built through
 * CoordinatesBuilder and fixed once built. The builder's degree/minute/second overloads reduce to
 * decimal degrees, and a negative value given with a direction is stored as a positive magnitude
 * with the opposite direction. The getLatitudeNorth and getLongitudeEast methods turn the stored
 * pair back into a signed value, and LatitudeLongitudeUtils uses those signed values for haversine
 * distance. Equality and hashing use the four stored fields, not the signed values.
 */
package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;

@StagingApi
public class GeospatialCoordinates implements Serializable {

    private static final long serialVersionUID = -6057677284711881914L;

    public static enum LatitudeDirection {
        NORTH, SOUTH
    }

    public static enum LongitudeDirection {
        EAST, WEST
    }

    public static class CoordinatesBuilder {
        private Double latitude = null;
        private LatitudeDirection latitudeDirection = null;
        private Double longitude = null;
        private LongitudeDirection longitudeDirection = null;

        public CoordinatesBuilder() {
        }

        /**
         * Minutes become a fraction of a degree, so 51° 30' gives 51 + 30/60 = 51.5.
         */
        public CoordinatesBuilder withLatitude(int latitudeDegrees, double latitudeMinutes, LatitudeDirection latitudeDirection) {
            return withLatitude(latitudeDegrees + latitudeMinutes/60, latitudeDirection);
        }

        public CoordinatesBuilder withLatitude(int latitudeDegrees, int latitudeMinutes, double latitudeSeconds, LatitudeDirection latitudeDirection) {
            // Dividing by 60.0 keeps the int minutes from integer division; 40° 26' 46" gives 40 +
            // 0.4333 + 0.0128 ≈ 40.4461.
            return withLatitude(latitudeDegrees + latitudeMinutes/60.0 + latitudeSeconds/3600, latitudeDirection);
        }

        public CoordinatesBuilder withLatitude(double latitude, LatitudeDirection latitudeDirection) {
            // A negative value with a null direction is kept negative, and getLatitudeNorth later
            // reads it as north-positive.
            if (latitude<0 && latitudeDirection!=null) {
                // The direction is flipped by ordinal, which relies on the enum holding exactly
                // NORTH then SOUTH; -33.9 SOUTH becomes 33.9 NORTH.
                latitudeDirection = LatitudeDirection.values()[1-latitudeDirection.ordinal()];
                latitude = -latitude;
            }
            this.latitude = latitude;
            this.latitudeDirection = latitudeDirection;
            return this;
        }
        
        public CoordinatesBuilder withLongitude(int longitudeDegrees, double longitudeMinutes, LongitudeDirection longitudeDirection) {
            return withLongitude(longitudeDegrees + longitudeMinutes/60, longitudeDirection);
        }

        public CoordinatesBuilder withLongitude(int longitudeDegrees, int longitudeMinutes, double longitudeSeconds, LongitudeDirection longitudeDirection) {
            return withLongitude(longitudeDegrees + longitudeMinutes/60.0 + longitudeSeconds/3600, longitudeDirection);
        }

        public CoordinatesBuilder withLongitude(double longitude, LongitudeDirection longitudeDirection) {
            if (longitude<0 && longitudeDirection!=null) {
                // The same ordinal flip as for latitude, relying on EAST then WEST; -0.12 EAST
                // becomes 0.12 WEST.
                longitudeDirection = LongitudeDirection.values()[1-longitudeDirection.ordinal()];
                longitude = -longitude;
            }
            this.longitude = longitude;
            this.longitudeDirection = longitudeDirection;
            return this;
        }
        
        /**
         * The new object copies the builder's current fields, so changing the builder afterwards
         * does not affect it.
         */
        public GeospatialCoordinates build() {
            return new GeospatialCoordinates(this);
        }
    }

    private final Double latitude;
    private final LatitudeDirection latitudeDirection;
    private final Double longitude;
    private final LongitudeDirection longitudeDirection;

    private GeospatialCoordinates(CoordinatesBuilder builder) {
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.latitudeDirection = builder.latitudeDirection;
        this.longitudeDirection = builder.longitudeDirection;
    }

    /**
     * The no-argument constructor leaves all four fields null.
     */
    @SuppressWarnings("unused") // for GSON
    private GeospatialCoordinates() {
        this(new CoordinatesBuilder());
    }

    public Double getLatitudeMagnitude() {
        return latitude;
    }

    public LatitudeDirection getLatitudeDirection() {
        return latitudeDirection;
    }
    
    /**
     * Gives north as positive and south as negative, with a null direction read as north; 33.9
     * SOUTH gives -33.9, and a null magnitude gives null.
     */
    public Double getLatitudeNorth() {
        if (latitude==null) return null;
        return latitudeDirection==null || latitudeDirection.equals(LatitudeDirection.NORTH) ? latitude.doubleValue() : -latitude.doubleValue();
    }

    public Double getLongitudeMagnitude() {
        return longitude;
    }

    public LongitudeDirection getLongitudeDirection() {
        return longitudeDirection;
    }
    
    /**
     * Gives east as positive and west as negative, with a null direction read as east; 0.12 WEST
     * gives -0.12.
     */
    public Double getLongitudeEast() {
        if (longitude==null) return null;
        return longitudeDirection==null || longitudeDirection.equals(LongitudeDirection.EAST) ? longitude.doubleValue() : -longitude.doubleValue();
    }


    /**
     * Great-circle distance helpers (haversine formula).
     */
    public static class LatitudeLongitudeUtils {

        /**
         * Unboxes the signed coordinates, so a point with a null latitude or longitude throws
         * NullPointerException; the result is in kilometres on a sphere of radius 6371.
         */
        public static double computeDistanceInKilometers(GeospatialCoordinates pt1, GeospatialCoordinates pt2) {
            double R = 6371; // Radius of the earth in km
            double dLat = convertDegreesToRadians(pt2.getLatitudeNorth()-pt1.getLatitudeNorth());
            double dLon = convertDegreesToRadians(pt2.getLongitudeEast()-pt1.getLongitudeEast()); 
            double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                    Math.cos(convertDegreesToRadians(pt1.getLatitudeNorth())) * Math.cos(convertDegreesToRadians(pt2.getLatitudeNorth())) * 
                    Math.sin(dLon/2) * Math.sin(dLon/2); 
            // The value c is the central angle in radians between the two points, from the atan2
            // form of the haversine formula.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
            double d = R * c; // Distance in km
            return d;
        }

        /**
         * 90 degrees gives 90 / 180 × π = π/2.
         */
        public static double convertDegreesToRadians(double degrees) {
            return degrees / 180.0 * Math.PI;
        }
    }

    /**
     * Uses the same four raw fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
        result = prime * result + ((latitudeDirection == null) ? 0 : latitudeDirection.hashCode());
        result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
        result = prime * result + ((longitudeDirection == null) ? 0 : longitudeDirection.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeospatialCoordinates other = (GeospatialCoordinates) obj;
        // Compares stored magnitudes, not signed values: 10 SOUTH and -10 with a null direction
        // both give getLatitudeNorth -10 but are not equal.
        if (latitude == null) {
            if (other.latitude != null)
                return false;
        } else if (!latitude.equals(other.latitude))
            return false;
        if (latitudeDirection != other.latitudeDirection)
            return false;
        if (longitude == null) {
            if (other.longitude != null)
                return false;
        } else if (!longitude.equals(other.longitude))
            return false;
        if (longitudeDirection != other.longitudeDirection)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints magnitude and direction as stored, so unset parts appear as null.
        return "Coordinates["+getLatitudeMagnitude()+" "+getLatitudeDirection()+", "+getLongitudeMagnitude()+" "+getLongitudeDirection()+"]";
    }
}
