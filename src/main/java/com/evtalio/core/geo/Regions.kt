/*
 * Looks up region names by two-letter country code for the location pickers. The names are kept as
 * pipe-separated strings per country and split into lists once, when the object is first used.
 * forCountry normalizes the code, and search filters and orders one country's list for typed
 * input.
 */
package com.evtalio.core.geo

/**
 * First-level regions (states, provinces, divisions...) of the countries the pickers list first
 * ([Countries.COMMON_CODES]), by English name. Any other country has no list.
 */
object Regions {

    /**
     * Each country's names form one string joined with + and split at '|', so every continued
     * piece must end in '|' or two names would fuse into one. The lists keep this order, which
     * forCountry returns as is. A name may repeat across countries, as Punjab does under PK and
     * IN, since each list is separate.
     */
    private val byCountry: Map<String, List<String>> = mapOf(
        "PK" to "Punjab|Sindh|Khyber Pakhtunkhwa|Balochistan|Gilgit-Baltistan|Azad Kashmir|Islamabad Capital Territory",
        "GB" to "England|Scotland|Wales|Northern Ireland",
        "US" to "Alabama|Alaska|Arizona|Arkansas|California|Colorado|Connecticut|Delaware|District of Columbia|" +
            "Florida|Georgia|Hawaii|Idaho|Illinois|Indiana|Iowa|Kansas|Kentucky|Louisiana|Maine|Maryland|" +
            "Massachusetts|Michigan|Minnesota|Mississippi|Missouri|Montana|Nebraska|Nevada|New Hampshire|" +
            "New Jersey|New Mexico|New York|North Carolina|North Dakota|Ohio|Oklahoma|Oregon|Pennsylvania|" +
            "Rhode Island|South Carolina|South Dakota|Tennessee|Texas|Utah|Vermont|Virginia|Washington|" +
            "West Virginia|Wisconsin|Wyoming",
        "CA" to "Alberta|British Columbia|Manitoba|New Brunswick|Newfoundland and Labrador|Nova Scotia|Ontario|" +
            "Prince Edward Island|Quebec|Saskatchewan|Northwest Territories|Nunavut|Yukon",
        "AE" to "Abu Dhabi|Dubai|Sharjah|Ajman|Umm Al Quwain|Ras Al Khaimah|Fujairah",
        "SA" to "Riyadh|Makkah|Madinah|Eastern Province|Asir|Tabuk|Qassim|Hail|Northern Borders|Jazan|Najran|" +
            "Al Bahah|Al Jawf",
        "IN" to "Andhra Pradesh|Arunachal Pradesh|Assam|Bihar|Chhattisgarh|Goa|Gujarat|Haryana|Himachal Pradesh|" +
            "Jharkhand|Karnataka|Kerala|Madhya Pradesh|Maharashtra|Manipur|Meghalaya|Mizoram|Nagaland|Odisha|" +
            "Punjab|Rajasthan|Sikkim|Tamil Nadu|Telangana|Tripura|Uttar Pradesh|Uttarakhand|West Bengal|" +
            "Andaman and Nicobar Islands|Chandigarh|Dadra and Nagar Haveli and Daman and Diu|Delhi|" +
            "Jammu and Kashmir|Ladakh|Lakshadweep|Puducherry",
        "AU" to "New South Wales|Victoria|Queensland|Western Australia|South Australia|Tasmania|" +
            "Australian Capital Territory|Northern Territory",
        "BD" to "Barisal|Chittagong|Dhaka|Khulna|Mymensingh|Rajshahi|Rangpur|Sylhet",
        "DE" to "Baden-Württemberg|Bavaria|Berlin|Brandenburg|Bremen|Hamburg|Hesse|Lower Saxony|" +
            "Mecklenburg-Vorpommern|North Rhine-Westphalia|Rhineland-Palatinate|Saarland|Saxony|Saxony-Anhalt|" +
            "Schleswig-Holstein|Thuringia",
        "FR" to "Auvergne-Rhône-Alpes|Bourgogne-Franche-Comté|Brittany|Centre-Val de Loire|Corsica|Grand Est|" +
            "Hauts-de-France|Île-de-France|Normandy|Nouvelle-Aquitaine|Occitanie|Pays de la Loire|" +
            "Provence-Alpes-Côte d'Azur|Guadeloupe|Martinique|French Guiana|Réunion|Mayotte",
        "TR" to "Adana|Adıyaman|Afyonkarahisar|Ağrı|Aksaray|Amasya|Ankara|Antalya|Ardahan|Artvin|Aydın|Balıkesir|" +
            "Bartın|Batman|Bayburt|Bilecik|Bingöl|Bitlis|Bolu|Burdur|Bursa|Çanakkale|Çankırı|Çorum|Denizli|" +
            "Diyarbakır|Düzce|Edirne|Elazığ|Erzincan|Erzurum|Eskişehir|Gaziantep|Giresun|Gümüşhane|Hakkâri|" +
            "Hatay|Iğdır|Isparta|Istanbul|İzmir|Kahramanmaraş|Karabük|Karaman|Kars|Kastamonu|Kayseri|Kilis|" +
            "Kırıkkale|Kırklareli|Kırşehir|Kocaeli|Konya|Kütahya|Malatya|Manisa|Mardin|Mersin|Muğla|Muş|" +
            "Nevşehir|Niğde|Ordu|Osmaniye|Rize|Sakarya|Samsun|Şanlıurfa|Siirt|Sinop|Şırnak|Sivas|Tekirdağ|" +
            "Tokat|Trabzon|Tunceli|Uşak|Van|Yalova|Yozgat|Zonguldak",
        "QA" to "Doha|Al Rayyan|Al Wakrah|Al Khor|Al Shamal|Umm Salal|Al Daayen|Al Sheehaniya",
        "KW" to "Al Asimah|Hawalli|Farwaniya|Mubarak Al-Kabeer|Ahmadi|Jahra",
        "MY" to "Johor|Kedah|Kelantan|Malacca|Negeri Sembilan|Pahang|Penang|Perak|Perlis|Sabah|Sarawak|Selangor|" +
            "Terengganu|Kuala Lumpur|Labuan|Putrajaya",
        "SG" to "Central Region|East Region|North Region|North-East Region|West Region",
        "ZA" to "Eastern Cape|Free State|Gauteng|KwaZulu-Natal|Limpopo|Mpumalanga|North West|Northern Cape|" +
            "Western Cape",
        "NG" to "Abia|Adamawa|Akwa Ibom|Anambra|Bauchi|Bayelsa|Benue|Borno|Cross River|Delta|Ebonyi|Edo|Ekiti|" +
            "Enugu|Gombe|Imo|Jigawa|Kaduna|Kano|Katsina|Kebbi|Kogi|Kwara|Lagos|Nasarawa|Niger|Ogun|Ondo|Osun|" +
            "Oyo|Plateau|Rivers|Sokoto|Taraba|Yobe|Zamfara|Federal Capital Territory",
        "EG" to "Alexandria|Aswan|Asyut|Beheira|Beni Suef|Cairo|Dakahlia|Damietta|Faiyum|Gharbia|Giza|Ismailia|" +
            "Kafr El Sheikh|Luxor|Matrouh|Minya|Monufia|New Valley|North Sinai|Port Said|Qalyubia|Qena|Red Sea|" +
            "Sharqia|Sohag|South Sinai|Suez",
        "ID" to "Aceh|North Sumatra|West Sumatra|Riau|Riau Islands|Jambi|Bengkulu|South Sumatra|" +
            "Bangka Belitung Islands|Lampung|Banten|Jakarta|West Java|Central Java|Yogyakarta|East Java|Bali|" +
            "West Nusa Tenggara|East Nusa Tenggara|West Kalimantan|Central Kalimantan|South Kalimantan|" +
            "East Kalimantan|North Kalimantan|North Sulawesi|Gorontalo|Central Sulawesi|West Sulawesi|" +
            "South Sulawesi|Southeast Sulawesi|Maluku|North Maluku|Papua|West Papua|Southwest Papua|" +
            "Central Papua|Highland Papua|South Papua",
    ).mapValues { (_, names) -> names.split('|') }

    /** The country's regions in list order; empty when the country has no list. */
    fun forCountry(cc: String): List<String> = byCountry[cc.trim().uppercase()].orEmpty()

    /** Regions whose name contains [query] (case-insensitive), name-prefix matches first. */
    fun search(cc: String, query: String): List<String> {
        // The code goes through forCountry, so " pk" works like "PK". A blank query matches every
        // name and keeps list order, and an unknown code gives an empty list.
        val q = query.trim().lowercase()
        // sortedBy is stable and false sorts before true, so prefix matches come first and each
        // group keeps list order. Example: PK with "is" matches Balochistan, Gilgit-Baltistan and
        // Islamabad Capital Territory, returned as Islamabad Capital Territory, Balochistan,
        // Gilgit-Baltistan. Matching is a plain substring test on lowercased text.
        return forCountry(cc).filter { it.lowercase().contains(q) }
            .sortedBy { !it.lowercase().startsWith(q) }
    }
}
