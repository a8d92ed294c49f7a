/*
 * Keeps one shared, currently selected tide-stream area and maps it to Android drawable resource
 * ids and a caption. The maps are the chart at high water and one chart for each whole hour from
 * six before to six after. setTideStream must run before Instance, which returns null until then.
 * Each call replaces the shared object, so references obtained earlier keep their old area.
 * getMainImageId gives the offset-zero chart, getCurrentImageId the hourly ones, and
 * getOffsetString the matching label; the nested enum turns stored display names back into areas
 * or list positions.
 */
package uk.co.ralnetix.tides;

public class TideStream {
    
    /**
     * Shared by every caller; stays null until the first setTideStream call.
     */
    private static TideStream currentTideStream;
    
    /**
     * Set once in the constructor and never reassigned. If it is null, the switches below throw
     * NullPointerException, because switching on a null enum does.
     */
    private TideStreamArea area;
    
    /**
     * Builds a fresh instance rather than changing the existing one, so a caller holding the old
     * instance still sees the previous area.
     */
    public static void setTideStream(TideStreamArea area) {
        currentTideStream = new TideStream(area);
    }
    
    /**
     * Returns whatever the last setTideStream call created, or null if none has run yet.
     */
    public static TideStream Instance() { return currentTideStream; }
    
    /**
     * Private, so setTideStream is the only way to create an instance and update the shared field.
     */
    private TideStream(TideStreamArea area) {
        
        this.area = area;
        
    }
    
    public TideStreamArea getArea() { return area; }
    
    /**
     * Chart for high water itself, offset zero, which getCurrentImageId does not cover. Every enum
     * constant has a case here.
     */
    public int getMainImageId()
    {
        switch(area) {
            case EastSolent: return R.drawable.e_slnt_hw;
            case WestSolent: return R.drawable.w_slnt_hw;
            case IrishSea: return R.drawable.i_sea_hw;
            case NECoast: return R.drawable.n_nsea_hw;
            case SWScotland: return R.drawable.sw_scotland_hw;
            case SECoast: return R.drawable.s_nsea_hw;
            case EastChannel: return R.drawable.e_chnl_hw;
            case WestChannel: return R.drawable.w_chnl_hw;
            case WestScotland: return R.drawable.w_scotland_hw;
            case Orkney: return R.drawable.orkn;
            case Shetland: return R.drawable.shet;
            case Pentland: return R.drawable.pent;
            case ChannelIsles: return R.drawable.ch_is_hw;
            case Alderney: return R.drawable.alderney_hw;
        }

        // Reached only if a constant has no case above; callers should treat 0 as no image, since
        // Android never assigns 0 as a resource id.
        return 0;
    }

    /**
     * offset is whole hours relative to high water, from -6 to 6 with 0 excluded. For example,
     * WestChannel with -3 gives w_chnl_hw_m3. An offset of 0, or anything outside the range,
     * matches no inner case and ends at return 0, so the high-water chart must come from
     * getMainImageId.
     */
    public int getCurrentImageId(int offset) {
        
        switch(area)
        {
            // Every area block follows the same pattern, m6 to m1 then p1 to p6. The break after
            // each inner switch matters: without it, an unmatched offset would fall through into
            // the next area's cases and return that area's chart.
            case EastSolent:  switch(offset) {
                case -6: return R.drawable.e_slnt_hw_m6;
                case -5: return R.drawable.e_slnt_hw_m5;
                case -4: return R.drawable.e_slnt_hw_m4;
                case -3: return R.drawable.e_slnt_hw_m3;
                case -2: return R.drawable.e_slnt_hw_m2;
                case -1: return R.drawable.e_slnt_hw_m1;
                case 1: return R.drawable.e_slnt_hw_p1;
                case 2: return R.drawable.e_slnt_hw_p2;
                case 3: return R.drawable.e_slnt_hw_p3;
                case 4: return R.drawable.e_slnt_hw_p4;
                case 5: return R.drawable.e_slnt_hw_p5;
                case 6: return R.drawable.e_slnt_hw_p6;
            } break;

            case WestSolent:  switch(offset) {
                case -6: return R.drawable.w_slnt_hw_m6;
                case -5: return R.drawable.w_slnt_hw_m5;
                case -4: return R.drawable.w_slnt_hw_m4;
                case -3: return R.drawable.w_slnt_hw_m3;
                case -2: return R.drawable.w_slnt_hw_m2;
                case -1: return R.drawable.w_slnt_hw_m1;
                case 1: return R.drawable.w_slnt_hw_p1;
                case 2: return R.drawable.w_slnt_hw_p2;
                case 3: return R.drawable.w_slnt_hw_p3;
                case 4: return R.drawable.w_slnt_hw_p4;
                case 5: return R.drawable.w_slnt_hw_p5;
                case 6: return R.drawable.w_slnt_hw_p6;
            } break;

            case SWScotland:  switch(offset) {
                case -6: return R.drawable.sw_scotland_m6;
                case -5: return R.drawable.sw_scotland_m5;
                case -4: return R.drawable.sw_scotland_m4;
                case -3: return R.drawable.sw_scotland_m3;
                case -2: return R.drawable.sw_scotland_m2;
                case -1: return R.drawable.sw_scotland_m1;
                case 1: return R.drawable.sw_scotland_p1;
                case 2: return R.drawable.sw_scotland_p2;
                case 3: return R.drawable.sw_scotland_p3;
                case 4: return R.drawable.sw_scotland_p4;
                case 5: return R.drawable.sw_scotland_p5;
                case 6: return R.drawable.sw_scotland_p6;
            } break;

            case NECoast: switch(offset) {
                case -6: return R.drawable.n_nsea_hw_m6;
                case -5: return R.drawable.n_nsea_hw_m5;
                case -4: return R.drawable.n_nsea_hw_m4;
                case -3: return R.drawable.n_nsea_hw_m3;
                case -2: return R.drawable.n_nsea_hw_m2;
                case -1: return R.drawable.n_nsea_hw_m1;
                case 1: return R.drawable.n_nsea_hw_p1;
                case 2: return R.drawable.n_nsea_hw_p2;
                case 3: return R.drawable.n_nsea_hw_p3;
                case 4: return R.drawable.n_nsea_hw_p4;
                case 5: return R.drawable.n_nsea_hw_p5;
                case 6: return R.drawable.n_nsea_hw_p6;
            } break;

            case IrishSea: switch(offset) {
                case -6: return R.drawable.i_sea_hw_m6;
                case -5: return R.drawable.i_sea_hw_m5;
                case -4: return R.drawable.i_sea_hw_m4;
                case -3: return R.drawable.i_sea_hw_m3;
                case -2: return R.drawable.i_sea_hw_m2;
                case -1: return R.drawable.i_sea_hw_m1;
                case 1: return R.drawable.i_sea_hw_p1;
                case 2: return R.drawable.i_sea_hw_p2;
                case 3: return R.drawable.i_sea_hw_p3;
                case 4: return R.drawable.i_sea_hw_p4;
                case 5: return R.drawable.i_sea_hw_p5;
                case 6: return R.drawable.i_sea_hw_p6;
            } break;

            case SECoast: switch(offset) {
                case -6: return R.drawable.s_nsea_hw_m6;
                case -5: return R.drawable.s_nsea_hw_m5;
                case -4: return R.drawable.s_nsea_hw_m4;
                case -3: return R.drawable.s_nsea_hw_m3;
                case -2: return R.drawable.s_nsea_hw_m2;
                case -1: return R.drawable.s_nsea_hw_m1;
                case 1: return R.drawable.s_nsea_hw_p1;
                case 2: return R.drawable.s_nsea_hw_p2;
                case 3: return R.drawable.s_nsea_hw_p3;
                case 4: return R.drawable.s_nsea_hw_p4;
                case 5: return R.drawable.s_nsea_hw_p5;
                case 6: return R.drawable.s_nsea_hw_p6;
            } break;

            case EastChannel: switch(offset) {
                case -6: return R.drawable.e_chnl_hw_m6;
                case -5: return R.drawable.e_chnl_hw_m5;
                case -4: return R.drawable.e_chnl_hw_m4;
                case -3: return R.drawable.e_chnl_hw_m3;
                case -2: return R.drawable.e_chnl_hw_m2;
                case -1: return R.drawable.e_chnl_hw_m1;
                case 1: return R.drawable.e_chnl_hw_p1;
                case 2: return R.drawable.e_chnl_hw_p2;
                case 3: return R.drawable.e_chnl_hw_p3;
                case 4: return R.drawable.e_chnl_hw_p4;
                case 5: return R.drawable.e_chnl_hw_p5;
                case 6: return R.drawable.e_chnl_hw_p6;
            } break;

            case WestChannel: switch(offset) {
                case -6: return R.drawable.w_chnl_hw_m6;
                case -5: return R.drawable.w_chnl_hw_m5;
                case -4: return R.drawable.w_chnl_hw_m4;
                case -3: return R.drawable.w_chnl_hw_m3;
                case -2: return R.drawable.w_chnl_hw_m2;
                case -1: return R.drawable.w_chnl_hw_m1;
                case 1: return R.drawable.w_chnl_hw_p1;
                case 2: return R.drawable.w_chnl_hw_p2;
                case 3: return R.drawable.w_chnl_hw_p3;
                case 4: return R.drawable.w_chnl_hw_p4;
                case 5: return R.drawable.w_chnl_hw_p5;
                case 6: return R.drawable.w_chnl_hw_p6;
            } break;

            case WestScotland: switch(offset) {
                case -6: return R.drawable.w_scotland_m6;
                case -5: return R.drawable.w_scotland_m5;
                case -4: return R.drawable.w_scotland_m4;
                case -3: return R.drawable.w_scotland_m3;
                case -2: return R.drawable.w_scotland_m2;
                case -1: return R.drawable.w_scotland_m1;
                case 1: return R.drawable.w_scotland_p1;
                case 2: return R.drawable.w_scotland_p2;
                case 3: return R.drawable.w_scotland_p3;
                case 4: return R.drawable.w_scotland_p4;
                case 5: return R.drawable.w_scotland_p5;
                case 6: return R.drawable.w_scotland_p6;
            } break;
            // A new area needs a block like these plus a case in getMainImageId; otherwise this
            // method returns 0 for it.
            case Orkney: switch(offset) {
                case -6: return R.drawable.orkn_m6;
                case -5: return R.drawable.orkn_m5;
                case -4: return R.drawable.orkn_m4;
                case -3: return R.drawable.orkn_m3;
                case -2: return R.drawable.orkn_m2;
                case -1: return R.drawable.orkn_m1;
                case 1: return R.drawable.orkn_p1;
                case 2: return R.drawable.orkn_p2;
                case 3: return R.drawable.orkn_p3;
                case 4: return R.drawable.orkn_p4;
                case 5: return R.drawable.orkn_p5;
                case 6: return R.drawable.orkn_p6;
            } break;

            case Shetland: switch(offset) {
                case -6: return R.drawable.shet_m6;
                case -5: return R.drawable.shet_m5;
                case -4: return R.drawable.shet_m4;
                case -3: return R.drawable.shet_m3;
                case -2: return R.drawable.shet_m2;
                case -1: return R.drawable.shet_m1;
                case 1: return R.drawable.shet_p1;
                case 2: return R.drawable.shet_p2;
                case 3: return R.drawable.shet_p3;
                case 4: return R.drawable.shet_p4;
                case 5: return R.drawable.shet_p5;
                case 6: return R.drawable.shet_p6;
            } break;

            case Pentland: switch(offset) {
                case -6: return R.drawable.pent_m6;
                case -5: return R.drawable.pent_m5;
                case -4: return R.drawable.pent_m4;
                case -3: return R.drawable.pent_m3;
                case -2: return R.drawable.pent_m2;
                case -1: return R.drawable.pent_m1;
                case 1: return R.drawable.pent_p1;
                case 2: return R.drawable.pent_p2;
                case 3: return R.drawable.pent_p3;
                case 4: return R.drawable.pent_p4;
                case 5: return R.drawable.pent_p5;
                case 6: return R.drawable.pent_p6;
            } break;

            case ChannelIsles:  switch(offset) {
                case -6: return R.drawable.ch_is_m6;
                case -5: return R.drawable.ch_is_m5;
                case -4: return R.drawable.ch_is_m4;
                case -3: return R.drawable.ch_is_m3;
                case -2: return R.drawable.ch_is_m2;
                case -1: return R.drawable.ch_is_m1;
                case 1: return R.drawable.ch_is_p1;
                case 2: return R.drawable.ch_is_p2;
                case 3: return R.drawable.ch_is_p3;
                case 4: return R.drawable.ch_is_p4;
                case 5: return R.drawable.ch_is_p5;
                case 6: return R.drawable.ch_is_p6;
            } break;

            // Last case in the outer switch, so no break is needed; an unmatched offset drops
            // straight to return 0.
            case Alderney: switch(offset) {
                case -6: return R.drawable.alderney_m6;
                case -5: return R.drawable.alderney_m5;
                case -4: return R.drawable.alderney_m4;
                case -3: return R.drawable.alderney_m3;
                case -2: return R.drawable.alderney_m2;
                case -1: return R.drawable.alderney_m1;
                case 1: return R.drawable.alderney_p1;
                case 2: return R.drawable.alderney_p2;
                case 3: return R.drawable.alderney_p3;
                case 4: return R.drawable.alderney_p4;
                case 5: return R.drawable.alderney_p5;
                case 6: return R.drawable.alderney_p6;
            }
        }
        
        // Covers offset 0, offsets beyond plus or minus 6, and any area without a block.
        return 0;
    }
    
    /**
     * Builds the caption for a chart from the reference port and a signed hour. For example,
     * WestSolent with 2 gives "HW Portsmouth +2", and Orkney with -4 gives "HW Dover -4". Offset 0
     * or an out-of-range value adds no suffix, so the result is just "HW Portsmouth" or "HW
     * Dover", which suits the main chart.
     */
    public String getOffsetString(int offset) {
        
        // The port depends on the area, so captions change when setTideStream picks a different
        // area.
        String offsetString = "HW "+getSourcePort();
        
        // Positive hours get an explicit plus sign so they read symmetrically with the negative
        // ones.
        switch(offset) {
            case -6: offsetString += " -6"; break;
            case -5: offsetString += " -5"; break;
            case -4: offsetString += " -4"; break;
            case -3: offsetString += " -3"; break;
            case -2: offsetString += " -2"; break;
            case -1: offsetString += " -1"; break;
            case 1: offsetString += " +1"; break;
            case 2: offsetString += " +2"; break;
            case 3: offsetString += " +3"; break;
            case 4: offsetString += " +4"; break;
            case 5: offsetString += " +5"; break;
            case 6: offsetString += " +6"; break;
        }
        
        return offsetString;
    }
    
    /**
     * Only the two Solent areas are measured from Portsmouth high water. The default branch sends
     * all twelve other areas, and any added later, to Dover unless they are listed here.
     */
    public String getSourcePort()
    {
        switch(area)
        {
            case EastSolent:
            case WestSolent:
                return "Portsmouth";
                
            default:
                return "Dover";
        }
    }
    
    /**
     * Each constant carries a display name. getValue and getIndex match against that name, so a
     * name shown to the user or stored as text can be turned back into a constant or its position.
     */
    public enum TideStreamArea {
        EastSolent("East Solent"),
        WestSolent("West Solent"),
        EastChannel("East Channel"),
        WestChannel("West Channel"),
        NECoast("North Sea, N"),
        SECoast("North Sea, S"),
        WestScotland("West Scotland"),
        SWScotland("SW Scotland & NI"),
        IrishSea("Irish Sea"),
        Orkney("Orkney"),
        Shetland("Shetland"),
        Pentland("Pentland Firth"),
        ChannelIsles("Channel Islands"),
        Alderney("Alderney");
        
        /**
         * Display text returned by toString; it is what lookups compare against, not the
         * constant's Java name.
         */
        private String friendlyString;
        
        TideStreamArea(String friendlyString) {
            this.friendlyString = friendlyString;
        }
        
        /**
         * Overridden so lists and adapters that call toString show the readable name, while name()
         * still gives the identifier such as NECoast.
         */
        @Override
        public String toString() {
            return friendlyString;
        }
        
        /**
         * Matches on display name, ignoring case. "pentland firth" gives Pentland, but the
         * constant name "Pentland" does not match "Pentland Firth". Any string with no match,
         * including null (equalsIgnoreCase returns false for it), falls back to EastSolent rather
         * than throwing.
         */
        public static TideStreamArea getValue(String value) {
            for(TideStreamArea stream : TideStreamArea.values()) {
                if(stream.toString().equalsIgnoreCase(value)) return stream;
            }
            
            // Fallback is the first declared constant, the same area that getIndex's fallback of 0
            // points to.
            return EastSolent;
        }
        
        /**
         * Returns the position in declaration order of the constant whose display name matches,
         * ignoring case. For example, "irish sea" gives 8, counting EastSolent as 0. Reordering
         * the constants changes every index, so any stored or list positions built from them would
         * point at different areas.
         */
        public static int getIndex(String value) {
            // values() returns a new array on each call; taking it once keeps the loop to a single
            // copy.
            TideStreamArea[] values = TideStreamArea.values();
            for(int i = 0; i < values.length; i++) {
                if(values[i].toString().equalsIgnoreCase(value)) return i;
            }
            
            // No match gives 0, which lines up with getValue's EastSolent fallback.
            return 0;
        }
    }
}
