package artwork;

//a recording whose artwork can be removed
public interface ArtworkTarget {

    /**
     * Returns false when artwork is stored and could not be removed.
     */
    boolean removeArtwork();
}
