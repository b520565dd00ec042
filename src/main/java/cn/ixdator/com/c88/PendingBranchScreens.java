package cn.ixdator.com.c88;

/*
 * Compile-time placeholders for two first-commit screens that are still on the pom's exclude list
 * (BranchGoodsMoreAcivity.java and BranchTicketsMoreAcivity.java, the member-lists issue).
 * BranchMoreActivity names them only as Intent targets, so nothing of theirs is used here.
 * Delete this file when those two files come off the exclude list.
 */
class BranchGoodsMoreAcivity extends AppMakerFacebookActivity {
}

class BranchTicketsMoreAcivity extends AppMakerFacebookActivity {
}
