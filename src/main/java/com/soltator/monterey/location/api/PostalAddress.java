/*
 * Holds a postal address built through PostalAddressBuilder, with every part optional and fixed
 * once built. Where parts can stand in for each other, the accessors fall back in a set order. The
 * countries fall back between the local and English names, and the subdivision falls back from
 * state to province to county. getFullPostalAddress lists the address lines first, then the
 * non-null parts from city through country, merging the two country names when they differ.
 * toString prints that list.
 */
package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@StagingApi
public class PostalAddress implements Serializable {

    private static final long serialVersionUID = 3964235067718040559L;

    /**
     * Each with method overwrites one field and returns the builder; parts never set stay null.
     */
    public static class PostalAddressBuilder {
        private String country;
        private String countryEnglish;
        private String state;
        private String province;
        private String county;
        private String postalCode;
        private String city;
        private String[] lines;
        
        public PostalAddressBuilder() {
        }

        public PostalAddress build() {
            return new PostalAddress(this);
        }
        
        /** country name as given, typically in the local language. */
        public PostalAddressBuilder withCountry(String nameInLocalLanguage) {
            this.country = nameInLocalLanguage;
            return this;
        }

        /** country name in English */
        public PostalAddressBuilder withCountryEnglish(String nameInEnglish) {
            this.countryEnglish = nameInEnglish;
            return this;
        }

        public PostalAddressBuilder withState(String nameInLocalLanguage) {
            this.state = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withProvince(String nameInLocalLanguage) {
            this.province = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withCounty(String nameInLocalLanguage) {
            this.county = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withCity(String nameInLocalLanguage) {
            this.city = nameInLocalLanguage;
            return this;
        }

        public PostalAddressBuilder withPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        /**
         * Stores the varargs array as passed; calling with no arguments gives an empty array,
         * which getFullPostalAddress treats like null.
         */
        public PostalAddressBuilder withAddressLines(String ...lines) {
            this.lines = lines;
            return this;
        }
    }
    
    private final String[] lines;
    private final String city;
    private final String postalCode;
    private final String state;
    private final String province;
    private final String county;
    private final String country;
    private final String countryEnglish;

    private PostalAddress(PostalAddressBuilder builder) {
        this.country = builder.country;
        this.countryEnglish = builder.countryEnglish;
        this.state = builder.state;
        this.province = builder.province;
        this.county = builder.county;
        this.city = builder.city;
        this.postalCode = builder.postalCode;
        this.lines = builder.lines;
    }

    /**
     * The no-argument constructor leaves every field null.
     */
    @SuppressWarnings("unused") // for GSON
    private PostalAddress() {
        this(new PostalAddressBuilder());
    }

    /**
     * Prefers the local-language name and falls back to the English one; null only if both are
     * unset.
     */
    public String getCountry() {
        return getFirstNonNull(country, countryEnglish);
    }

    /**
     * The reverse preference of getCountry, English first.
     */
    public String getCountryEnglishPreferred() {
        return getFirstNonNull(countryEnglish, country);
    }

    /**
     * Takes the first set of state, province, county; with state null and province "Ontario" it
     * returns "Ontario".
     */
    public String getSubdivision() {
        return getFirstNonNull(state, province, county);
    }
    
    public String getPostalCode() {
        return postalCode;
    }

    public String[] getAddressLines() {
        return lines;
    }

    /**
     * For lines {"1 Main St"}, city "Paris", postal code "75001" and country "France" with no
     * English name, the result is {"1 Main St", "Paris", "75001", "France"}.
     */
    public String[] getFullPostalAddress() {
        String c = getCountry();
        // Both names appear only when both are set and differ, so "Deutschland" and "Germany" give
        // "Deutschland / Germany"; otherwise c is whichever one is set, or null.
        if (country!=null && countryEnglish!=null && !country.equals(countryEnglish)) {
            // give both values if non-null and different
            c = c + " / " + getCountryEnglishPreferred();
        }
        // Unlike getSubdivision, every set subdivision is kept, in the order city, county, state,
        // province, postal code, country, with nulls dropped.
        String[] part2 = collectAllNonNull(city, county, state, province, postalCode, c);
        
        // A null or empty lines array yields just the city-to-country part, with no leading lines.
        if (lines!=null && lines.length>0) {
            String[] result = new String[lines.length+part2.length];
            System.arraycopy(lines, 0, result, 0, lines.length);
            System.arraycopy(part2, 0, result, lines.length, part2.length);
            return result;
        } else {
            return part2;
        }
    }

    /**
     * Returns null when every argument is null or there are no arguments.
     */
    static String getFirstNonNull(String ...fields) {
        for (String f : fields) {
            if (f!=null) return f;
        }
        return null;
    }
    
    /**
     * Keeps argument order and returns an empty array when nothing is set.
     */
    static String[] collectAllNonNull(String ...fields) {
        List<String> result = new ArrayList<String>();
        for (String f : fields) {
            if (f!=null) result.add(f);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Lists the same parts as getFullPostalAddress, so an empty address prints "PostalAddress[]".
     */
    @Override
    public String toString() {
        return "PostalAddress" + Arrays.toString(getFullPostalAddress());
    }
}
