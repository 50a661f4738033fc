public class Unit {}
