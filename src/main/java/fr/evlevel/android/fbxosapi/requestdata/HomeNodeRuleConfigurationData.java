package fr.evlevel.android.fbxosapi.requestdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes picked for each role of a rule.
 */
public class HomeNodeRuleConfigurationData {
    public ArrayList<Role> roles;

    public HomeNodeRuleConfigurationData(ArrayList<Role> roles) {
        this.roles = roles;
    }

    /**
     * Creation of a rule from a template, with the answers to its extra fields in field order
     * (String, Boolean or null for each).
     */
    public static class Create extends HomeNodeRuleConfigurationData {
        public List<Object> results;

        public Create(ArrayList<Role> roles, List<Object> results) {
            super(roles);
            this.results = results;
        }
    }

    public static class Role {
        public int role;
        public long[] nodeIds;

        public Role(int role, long[] nodeIds) {
            this.role = role;
            this.nodeIds = nodeIds;
        }
    }
}
