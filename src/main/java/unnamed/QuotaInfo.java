package unnamed;

public class QuotaInfo {
}
