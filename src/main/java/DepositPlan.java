public final class DepositPlan {

    // the top-up plan the player chose in the canvas's list
    public int index = 0;
}
