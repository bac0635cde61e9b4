/*
 * Callback reporting a picked Area with its state code, a picked Cuisine, or a picked PriceRange,
 * with one method per kind of choice.
 */
package com.dramenex.koc.callback;

import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.PriceRange;

public interface ActionListener {

    void onAction(Area selectedArea, String stateCode);

    void onDetail(Cuisine selectedCuisine);

    void onOption(PriceRange selectedPriceRange);

}
