package uk.co.ralnetix.tides;

public class PortListItem implements Comparable<PortListItem>  
{
    public String portName;
    public String friendlyName;
    public String datapack;
    public String primaryPort;
    public boolean isSecondary;
    public boolean isCustom;

    /**
     * Orders by port name ignoring case. The other fields play no part in the order.
     */
    public int compareTo(PortListItem other)
    {
        return this.portName.compareToIgnoreCase(other.portName);
    }
}
