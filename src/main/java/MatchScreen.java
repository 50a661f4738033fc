public class MatchScreen {}
