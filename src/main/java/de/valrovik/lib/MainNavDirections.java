/*
 * Builds the NavDirections for the nav graph's global actions. Each factory creates an Action
 * holding a destination action id and a Bundle of arguments, which the chained setters of
 * HomeAction and InfoAction fill in. Arguments are stored under fixed string keys, and the
 * destinations must read them under the same names. The class holds no state and cannot be
 * instantiated.
 */
package de.valrovik.lib;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.info.Poi;

/**
 * The nav graph's global actions with their arguments.
 */
public final class MainNavDirections {

    /** The search around a tourist info covers this many meters. */
    private static final int SEARCH_RADIUS = 2000;


    /**
     * Private, so the class is used only through its static factories.
     */
    private MainNavDirections() {
    }


    /**
     * To the map; the setters give what it does there.
     */
    public static HomeAction homeAction() {
        return new HomeAction();
    }


    /**
     * To the info screen of the POI.
     */
    public static InfoAction infoAction(final Poi poi) {
        return new InfoAction(poi);
    }


    /**
     * To the search for what lies around the coordinate.
     */
    public static NavDirections searchAction(final DirectedCoord coord) {
        // Example: searchAction(c) yields the arguments {"coord": c, "radius": 2000}.
        final Action action = new Action(R.id.searchAction);
        action.arguments.putParcelable("coord", coord);
        action.arguments.putInt("radius", SEARCH_RADIUS);
        return action;
    }


    /**
     * Base of all three actions. The Bundle is created once per action and returned as is, so a
     * setter called after getArguments still changes the Bundle the caller holds.
     */
    private static class Action implements NavDirections {

        private final int actionId;

        /**
         * Package-visible so the subclasses and searchAction can put arguments into it directly.
         */
        final Bundle arguments = new Bundle();


        Action(final int actionId) {
            this.actionId = actionId;
        }


        @Override
        public int getActionId() {
            return actionId;
        }


        @NonNull
        @Override
        public Bundle getArguments() {
            return arguments;
        }
    }


    public static class HomeAction extends Action {

        HomeAction() {
            super(R.id.homeAction);
        }


        /**
         * Each setter returns this for chaining. An argument left unset is absent from the Bundle,
         * and calling a setter twice overwrites the earlier value under the same key.
         */
        public HomeAction setPoi(final Poi poi) {
            arguments.putParcelable("poi", poi);
            return this;
        }


        public HomeAction setMode(final int mode) {
            arguments.putInt("mode", mode);
            return this;
        }


        public HomeAction setTourList(final DirectedCoord tourList) {
            arguments.putParcelable("tourList", tourList);
            return this;
        }


        public HomeAction setIntent(final Intent intent) {
            arguments.putParcelable("intent", intent);
            return this;
        }
    }


    public static class InfoAction extends Action {

        InfoAction(final Poi poi) {
            super(R.id.infoAction);
            // The POI is always put, so every info action carries "poi"; titleRes is optional.
            arguments.putParcelable("poi", poi);
        }


        public InfoAction setTitleRes(final int titleRes) {
            arguments.putInt("titleRes", titleRes);
            return this;
        }
    }

}
