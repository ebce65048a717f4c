/*
 * Names groups of TransitionEffect.Transition values. Each constant overrides getTransitions to
 * build a fresh ArrayList on every call, so callers may modify the returned list without affecting
 * later calls. Shine and ShineZoom return several transitions in a fixed order. Every other
 * constant returns a one-element list holding the transition of the same name. The label string
 * given to each constant is accepted by the constructor but not kept, so a preset is identified
 * only by its constant name, for example through valueOf or name().
 */
package com.galdavex.createvideostatus.custom;

import java.util.ArrayList;

import com.galdavex.createvideostatus.custom.TransitionEffect.Transition;

public enum TransitionPreset {
    /**
     * Eleven entries in the order added: Alpha, all four RollInTurn directions, the BT and LR
     * Jalousie, and all four Roll2D directions; it includes no Whole3D, SepartConbine or zoom
     * transitions.
     */
    Shine("Shine") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Alpha);
            transitions.add(Transition.RollInTurn_BT);
            transitions.add(Transition.RollInTurn_TB);
            transitions.add(Transition.RollInTurn_LR);
            transitions.add(Transition.RollInTurn_RL);
            transitions.add(Transition.Jalousie_BT);
            transitions.add(Transition.Jalousie_LR);
            transitions.add(Transition.Roll2D_BT);
            transitions.add(Transition.Roll2D_TB);
            transitions.add(Transition.Roll2D_LR);
            transitions.add(Transition.Roll2D_RL);
            return transitions;
        }
    },
    /**
     * Pairs zoom-in with zoom-out for the bottom, top and center anchors, then ends with Alpha,
     * for seven entries.
     */
    ShineZoom("ShineZoom") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomin_B);
            transitions.add(Transition.Zoomout_B);
            transitions.add(Transition.Zoomin_T);
            transitions.add(Transition.Zoomout_T);
            transitions.add(Transition.Zoomin_C);
            transitions.add(Transition.Zoomout_C);
            transitions.add(Transition.Alpha);
            return transitions;
        }
    },
    /**
     * From here on, each preset wraps just the one transition whose name it shares.
     */
    Jalousie_BT("Jalousie_BT") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Jalousie_BT);
            return transitions;
        }
    },
    Jalousie_LR("Jalousie_LR") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Jalousie_LR);
            return transitions;
        }
    },
    Whole3D_BT("Whole3D_BT") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Whole3D_BT);
            return transitions;
        }
    },
    Whole3D_TB("Whole3D_TB") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Whole3D_TB);
            return transitions;
        }
    },
    Whole3D_LR("Whole3D_LR") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Whole3D_LR);
            return transitions;
        }
    },
    /**
     * The label reads Whole3D_Rl while the constant and the transition use RL; the constructor
     * discards the label, so the difference has no effect.
     */
    Whole3D_RL("Whole3D_Rl") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Whole3D_RL);
            return transitions;
        }
    },
    SepartConbine_BT("SepartConbine_BT") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.SepartConbine_BT);
            return transitions;
        }
    },
    SepartConbine_TB("SepartConbine_TB") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.SepartConbine_TB);
            return transitions;
        }
    },
    /**
     * As with Whole3D_RL, the label's lowercase l is discarded and never reaches any lookup.
     */
    SepartConbine_RL("SepartConbine_Rl") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.SepartConbine_RL);
            return transitions;
        }
    },
    /**
     * RollInTurn presets are declared in RL, LR, TB, BT order and Roll2D presets in BT, TB, LR, RL
     * order; declaration order sets ordinal() and the order of values().
     */
    RollInTurn_RL("RollInTurn_RL") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.RollInTurn_RL);
            return transitions;
        }
    },
    RollInTurn_LR("RollInTurn_LR") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.RollInTurn_LR);
            return transitions;
        }
    },
    RollInTurn_TB("RollInTurn_TB") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.RollInTurn_TB);
            return transitions;
        }
    },
    RollInTurn_BT("RollInTurn_BT") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.RollInTurn_BT);
            return transitions;
        }
    },
    Roll2D_BT("Roll2D_BT") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Roll2D_BT);
            return transitions;
        }
    },
    Roll2D_TB("Roll2D_TB") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Roll2D_TB);
            return transitions;
        }
    },
    Roll2D_LR("Roll2D_LR") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Roll2D_LR);
            return transitions;
        }
    },
    /**
     * The constant is spelled Roll2D_Rl but returns Transition.Roll2D_RL; valueOf and name() use
     * this exact spelling, so any string lookup of this preset must match it.
     */
    Roll2D_Rl("Roll2D_Rl") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Roll2D_RL);
            return transitions;
        }
    },
    /**
     * Alpha alone, the same transition that opens Shine and closes ShineZoom.
     */
    Alpha("Alpha") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Alpha);
            return transitions;
        }
    },
    /**
     * The six zoom presets below each return one of the transitions that ShineZoom combines.
     */
    Zoomin_T("Zoomin_T") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomin_T);
            return transitions;
        }
    },
    Zoomin_B("Zoomin_B") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomin_B);
            return transitions;
        }
    },
    Zoomin_C("Zoomin_C") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomin_C);
            return transitions;
        }
    },
    Zoomout_T("Zoomout_T") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomout_T);
            return transitions;
        }
    },
    Zoomout_B("Zoomout_B") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomout_B);
            return transitions;
        }
    },
    Zoomout_C("Zoomout_C") {
        @Override
        public ArrayList<Transition> getTransitions() {
            ArrayList<Transition> transitions = new ArrayList<>();
            transitions.add(Transition.Zoomout_C);
            return transitions;
        }
    };

    /**
     * The label parameter is ignored and nothing is stored, so constants carry no data beyond
     * their getTransitions override.
     */
    TransitionPreset(String label) {}

    /**
     * Each constant supplies its own body; a new constant that does not override this will not
     * compile.
     */
    public abstract ArrayList<Transition> getTransitions();
}
