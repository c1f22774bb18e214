/*
 * Maps an integer layout code to a fixed set of pane rectangles and hands them to an
 * MfMainActivity. The static block builds one array per layout and orientation once, when the
 * class loads. setupDefault then switches on the code and calls one private setup method, which
 * passes a landscape array and a portrait array to setPaneRects. The arrays are shared static
 * state passed without copying, so every activity set up with the same code receives the same
 * instances.
 */
package com.htc.app.mf;

@Deprecated public class MfSpec {
    private static final PaneRect PR_TABLET_10_L[];
    private static final PaneRect PR_TABLET_10_P[];
    private static final PaneRect PR_TABLET_10_P2H_P[];
    private static final PaneRect PR_TABLET_10_P2V_P[];
    private static final PaneRect PR_S40T_WXGA_L[];
    private static final PaneRect PR_S40T_WXGA_P[];
    private static final PaneRect PR_S40T_WXGA_P2H_P[];
    private static final PaneRect PR_S40T_WXGA_P2V_P[];
    private static final PaneRect PR_TABLET_7_L[];
    private static final PaneRect PR_TABLET_7_P[];
    private static final PaneRect PR_TABLET_7_P2V_P[];
    private static final PaneRect PR_TABLET_7_P2H_P[];
    private static final PaneRect PR_PHONE_L[];
    private static final PaneRect PR_PHONE_P[];
    public static final int SPEC_NONE = -1;
    /**
     * The phone code is 0x10000 = 65536, well above every tablet code.
     */
    public static final int SPEC_PHONE = 0x10000;
    public static int SPEC_USE_HTCFLAG;
    /**
     * Tablet codes group by base value 256, 512 or 768, plus 1 for the P2V variant and plus 2 for
     * the P2H variant, e.g. 768 + 2 = 770 for SPEC_S40T_WXGA_P2H.
     */
    public static final int SPEC_TABLET_10 = 256;
    public static final int SPEC_TABLET_10_P2V = 257;
    public static final int SPEC_TABLET_10_P2H = 258;
    public static final int SPEC_S40T_WXGA = 768;
    public static final int SPEC_S40T_WXGA_P2V = 769;
    public static final int SPEC_S40T_WXGA_P2H = 770;
    public static final int SPEC_TABLET_7 = 512;
    public static final int SPEC_TABLET_7_P2V = 513;
    public static final int SPEC_TABLET_7_P2H = 514;

    static {
        // The second pane starts at x 480, where the first pane's width ends. At their shared edge
        // only the second pane has padding: its left padding is 5 and the first pane's right
        // padding is 0.
        PR_TABLET_10_L = (new PaneRect[] {
            new PaneRect(0, 0, 480, -1, 5, 0, 0, 5),
            new PaneRect(480, 0, 800, -1, 5, 0, 5, 5)
        });
        PR_TABLET_10_P = (new PaneRect[] {
            new PaneRect(0, 0, -1, -1, 5, 0, 5, 5)
        });
        // The pane at y 676 is listed first and the pane at y 0 second, so array order is not
        // top-to-bottom order.
        PR_TABLET_10_P2V_P = (new PaneRect[] {
            new PaneRect(0, 676, -1, 500, 5, 0, 5, 5),
            new PaneRect(0, 0, -1, 676, 5, 0, 5, 5)
        });
        PR_TABLET_10_P2H_P = (new PaneRect[] {
            new PaneRect(0, 0, 300, -1, 5, 0, 0, 5),
            new PaneRect(300, 0, 500, -1, 5, 0, 5, 5)
        });
        // Holds the same values as PR_TABLET_10_L but as a separate array, so editing one table
        // leaves the other unchanged.
        PR_S40T_WXGA_L = (new PaneRect[] {
            new PaneRect(0, 0, 480, -1, 5, 0, 0, 5),
            new PaneRect(480, 0, 800, -1, 5, 0, 5, 5)
        });
        PR_S40T_WXGA_P = (new PaneRect[] {
            new PaneRect(0, 0, -1, -1, 5, 0, 5, 5)
        });
        PR_S40T_WXGA_P2V_P = (new PaneRect[] {
            new PaneRect(0, 676, -1, 500, 5, 0, 5, 5),
            new PaneRect(0, 0, -1, 676, 5, 0, 5, 5)
        });
        PR_S40T_WXGA_P2H_P = (new PaneRect[] {
            new PaneRect(0, 0, 300, -1, 5, 0, 0, 5),
            new PaneRect(300, 0, 500, -1, 5, 0, 5, 5)
        });
        // Built with the four-argument constructor, so these tablet-7 panes get padding 5 on all
        // four sides, unlike the tablet-10 panes, whose top padding is 0.
        PR_TABLET_7_L = (new PaneRect[] {
            new PaneRect(0, 0, 483, -1),
            new PaneRect(483, 0, 797, -1)
        });
        PR_TABLET_7_P = (new PaneRect[] {
            new PaneRect(0, 0, -1, -1)
        });
        PR_TABLET_7_P2V_P = (new PaneRect[] {
            new PaneRect(0, 800, -1, 480),
            new PaneRect(0, 0, -1, 800)
        });
        PR_TABLET_7_P2H_P = (new PaneRect[] {
            new PaneRect(0, 0, 300, -1),
            new PaneRect(300, 0, 500, -1)
        });
        PR_PHONE_L = (new PaneRect[] {
            new PaneRect(0, 0, -1, -1, 0, 0, 0, 0)
        });
        PR_PHONE_P = (new PaneRect[] {
            new PaneRect(0, 0, -1, -1, 0, 0, 0, 0)
        });
    }
    /**
     * Unknown codes fall back to the phone layout; e.g. 259 or 0 reaches the default branch. Only
     * SPEC_NONE (-1) returns without touching mainActivity, so mainActivity must be non-null for
     * every other code.
     */
    static void setupDefault(int spec1, MfMainActivity mainActivity) {
        switch (spec1) {
        case SPEC_NONE:
            return;
        case SPEC_PHONE:
            setupPhone(mainActivity);
            return;
        case SPEC_TABLET_10:
            setupTablet_10(mainActivity);
            return;
        case SPEC_TABLET_10_P2V:
            setupTablet_10_p2v(mainActivity);
            return;
        case SPEC_TABLET_10_P2H:
            setupTablet_10_p2h(mainActivity);
            return;
        case SPEC_S40T_WXGA:
            setupS40T_WXGA(mainActivity);
            return;
        case SPEC_S40T_WXGA_P2V:
            setupS40T_WXGA_p2v(mainActivity);
            return;
        case SPEC_S40T_WXGA_P2H:
            setupS40T_WXGA_p2h(mainActivity);
            return;
        case SPEC_TABLET_7:
            setupTablet_7(mainActivity);
            return;
        case SPEC_TABLET_7_P2V:
            setupTablet_7_p2v(mainActivity);
            return;
        case SPEC_TABLET_7_P2H:
            setupTablet_7_p2h(mainActivity);
            return;
        default:
            setupPhone(mainActivity);
            break;
        }
    }

    /**
     * Only the three base tablet setups call setLand2PortShowedPane(1); the P2V and P2H variants
     * and the phone setup never call it.
     */
    private static final void setupTablet_10(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_TABLET_10_L, PR_TABLET_10_P);
        mainActivity.setLand2PortShowedPane(1);
    }

    private static final void setupTablet_10_p2v(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_TABLET_10_L, PR_TABLET_10_P2V_P);
    }

    private static final void setupTablet_10_p2h(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_TABLET_10_L, PR_TABLET_10_P2H_P);
    }

    private static final void setupS40T_WXGA(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_S40T_WXGA_L, PR_S40T_WXGA_P);
        mainActivity.setLand2PortShowedPane(1);
    }

    private static final void setupS40T_WXGA_p2v(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_S40T_WXGA_L, PR_S40T_WXGA_P2V_P);
    }

    private static final void setupS40T_WXGA_p2h(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_S40T_WXGA_L, PR_S40T_WXGA_P2H_P);
    }

    /**
     * Unlike every tablet setup, the phone setup also sets the full-screen padding to zero on all
     * sides. Its landscape and portrait tables are identical single panes with zero padding.
     */
    private static final void setupPhone(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_PHONE_L, PR_PHONE_P);
        mainActivity.setFullScreenPadding(0, 0, 0, 0);
    }

    private static final void setupTablet_7(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_TABLET_7_L, PR_TABLET_7_P);
        mainActivity.setLand2PortShowedPane(1);
    }

    private static final void setupTablet_7_p2v(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_TABLET_7_L, PR_TABLET_7_P2V_P);
    }

    private static final void setupTablet_7_p2h(MfMainActivity mainActivity) {
        mainActivity.setPaneRects(PR_TABLET_7_L, PR_TABLET_7_P2H_P);
    }

}
