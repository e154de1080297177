package de.valrovik.lib;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * Gives the user's position.
 */
public interface LocationSource {

    /**
     * @return the last fix, else the home position, else 0/0; never null (bearing NaN when unknown)
     */
    DirectedCoord getCurrentPosition();

    /**
     * @return the last fix, else the home position; null when neither is known
     */
    DirectedCoord getKnownPosition();

}
